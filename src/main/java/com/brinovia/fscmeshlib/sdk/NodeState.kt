/*
 * Defines five NodeState constants, whose declaration order sets their ordinals from 在线 at 0 to
 * 节点地址 at 4.
 */
package com.brinovia.fscmeshlib.sdk

enum class NodeState {
    在线, 不在线, 开灯, 关灯, 节点地址
}
