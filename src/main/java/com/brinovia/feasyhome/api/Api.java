/*
 * Central table of the app's HTTP endpoint URLs. Each URL is a fixed path appended to one base
 * server address. The base comes from the system property feasyhome.server, or from a built-in
 * default when that property is absent. Every other field is concatenated from the base once, when
 * the class is initialised. The paths are grouped by area: user, family and room, device and light
 * groups, curtains, panels, scenes, voice, common upload and feedback. The fields are public,
 * static and not final, so any code can overwrite a single endpoint at runtime without touching
 * the others.
 */
package com.brinovia.feasyhome.api;

public class Api {

    /**
     * Set this by a -D option or System.setProperty before Api is first used. The fields below
     * copy its value during class initialisation, so assigning a new base here later leaves every
     * endpoint pointing at the old server.
     */
    public static String FeasyHomeServer = System.getProperty("feasyhome.server", "https://api.server.example/home"); // 正式服务器

    /**
     * Each URL is the base plus a path. With the default base, Login ends in
     * /home/api/user/mobilelogin. A base given with a trailing slash would produce a double slash
     * before api.
     */
    public static String IndexPageDate = FeasyHomeServer + "/api/family/index";        //首页数据
    public static String Login = FeasyHomeServer + "/api/user/mobilelogin";         //用户登录
    public static String FamilyList = FeasyHomeServer + "/api/family/familyList";     //家庭列表
    public static String CreateFamily = FeasyHomeServer + "/api/family/createFamily";   //创建家庭
    public static String DissolveNetwork = FeasyHomeServer + "/api/family/dissolveNetwork"; //解散网络
    public static String DeleteFamily = FeasyHomeServer + "/api/family/deleteFamily";   //删除家庭
    public static String EditFamilyName = FeasyHomeServer + "/api/family/modifyFamilyName";//修改家庭名称
    public static String RoomList = FeasyHomeServer + "/api/family/roomList";        //获取房间列表
    public static String MemberList = FeasyHomeServer + "/api/family/memberList";      //获取成员列表
    public static String ModifyRoomName = FeasyHomeServer + "/api/family/modifyRoomName";  //修改房间名称
    public static String DeleteRoom = FeasyHomeServer + "/api/family/deleteRoom";      //删除房间
    public static String CreateRoom = FeasyHomeServer + "/api/family/createRoom";      //创建房间
    public static String GroupAddress = FeasyHomeServer + "/api/family/groupAddress";    //获取未使用分组地址
    /**
     * Light groups live under /api/device and curtain groups under /api/curtain. Listing and
     * deleting a group therefore use the pair that matches its type: GroupList with deleteGroup,
     * and curtainGroupList with deletecurtainGroup.
     */
    public static String GroupList = FeasyHomeServer + "/api/device/groupList";        //灯类型分组列表
    public static String curtainGroupList = FeasyHomeServer + "/api/curtain/groupList";   //窗帘类型分组列表
    public static String getLocationList = FeasyHomeServer + "/api/family/getLocationList";//获取位置列表
    public static String getLightList = FeasyHomeServer + "/api/family/getLightList";   //灯类型设备列表
    public static String createGroup = FeasyHomeServer + "/api/device/createGroup";     //同步-创建分组 灯
    public static String deleteGroup = FeasyHomeServer + "/api/device/deleteGroup";     //删除分组
    public static String deletecurtainGroup = FeasyHomeServer + "/api/curtain/deleteGroup";     //删除窗帘组
    public static String createDevice = FeasyHomeServer + "/api/device/createDevice";   //创建设备
    public static String getDevlist = FeasyHomeServer + "/api/device/list";              //获取设备列表
    public static String delDevfromGroup = FeasyHomeServer + "/api/device/delete";      //删除设备
    public static String curtainTypeList = FeasyHomeServer + "/api/curtain/curtainTypeList";//窗帘类型列表
    public static String curtainCreategroup = FeasyHomeServer + "/api/curtain/createGroup";//同步-创建窗帘分组
    public static String enableGroupAddress = FeasyHomeServer + "/api/family/enableGroupAddress";
    public static String createCurtain = FeasyHomeServer + "/api/curtain/createCurtain";//创建窗帘
    public static String createPanel = FeasyHomeServer + "/api/panel/createPanel";//创建面板
    public static String getPanelinfo = FeasyHomeServer + "/api/panel/panelDetail";//获取面板详情
    public static String deletePanel = FeasyHomeServer + "/api/panel/deletePanel";//删除面板
    public static String panelGroupList = FeasyHomeServer + "/api/panel/groupList"; //面板设备配置列表
    public static String updateLayout = FeasyHomeServer + "/api/panel/updateLayout";//修改面板
    public static String getCaptcha = FeasyHomeServer + "/api/user/getCaptcha";//获取验证码
    public static String sceneList = FeasyHomeServer + "/api/scene/index";//场景列表
    public static String createVoice = FeasyHomeServer + "/api/voice/createVoice";//创建语音
    public static String voiceDetail = FeasyHomeServer + "/api/voice/voiceDetail";//获取语音详情
    public static String deleteVoice = FeasyHomeServer + "/api/voice/deleteVoice";//删除语音
    public static String logout = FeasyHomeServer + "/api/user/logout";//退出登录
    public static String sceneConfigList = FeasyHomeServer + "/api/scene/sceneConfigList";//获取场景预配置列表
    public static String scenegrouplist = FeasyHomeServer + "/api/scene/groupList";//获取场景安装列表
    public static String sceneDetail = FeasyHomeServer + "/api/scene/sceneDetail";//获取场景详情
    public static String nowScene = FeasyHomeServer + "/api/scene/nowScene";//设置当前场景
    public static String addScene = FeasyHomeServer + "/api/scene/addScene";//创建场景
    public static String deleteScene = FeasyHomeServer + "/api/scene/deleteScene";//删除场景
    public static String joinSceneGroup = FeasyHomeServer + "/api/scene/joinSceneGroup";//场景添加设备组
    public static String deleteSceneGroup = FeasyHomeServer + "/api/scene/deleteSceneGroup";//场景删除设备组
    public static String modifyUserInfo = FeasyHomeServer + "/api/user/modifyUserInfo";//更新用户信息
    public static String deleteUser = FeasyHomeServer + "/api/user/deleteUser";//注销用户
    public static String upload = FeasyHomeServer + "/api/common/upload";//上传文件
    public static String setPanel = FeasyHomeServer + "/api/panel/setPanel";//发送面板更新
    /**
     * RequestOkhttp.SyncMeshData posts to this URL with the form fields networkId, family_str and
     * networkData (base64 of the mesh JSON), plus token when one is stored.
     */
    public static String updateFamily = FeasyHomeServer + "/api/family/updateFamily";//更新家庭表
    public static String shareQrcode = FeasyHomeServer + "/api/family/appShareQrcode";//生成网络分享二维码
    public static String joinFamily = FeasyHomeServer + "/api/family/joinFamily";//加入家庭
    public static String inviteUserPage = FeasyHomeServer + "/api/family/inviteUserPage";//H5邀请界面



    public static String feedback = FeasyHomeServer + "/api/feedback/add";//发送意见反馈

}
