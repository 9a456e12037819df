/*
 * Wraps an effects adapter and checks each measured size against the global AspectRatio extra
 * setting. When the size breaks its limits, a fresh adapter for the setting's whole type replaces
 * mAdapter. That adapter is initialised with the proxy's context and attributes and then given the
 * size. Otherwise measurement is passed on to the base proxy unchanged. Without an AspectRatio
 * entry in the manager's map, nothing is switched.
 */
package com.taldevo.toucheffectsmodule.effects_proxy;

import com.taldevo.toucheffectsmodule.TouchEffectsManager;
import com.taldevo.toucheffectsmodule.bean.extra.BaseExtraBean;
import com.taldevo.toucheffectsmodule.bean.extra.ExtraAspectRatioBean;
import com.taldevo.toucheffectsmodule.effects_adapter.EffectsAdapter;
import com.taldevo.toucheffectsmodule.effects_adapter.TouchRipple1Adapter;
import com.taldevo.toucheffectsmodule.effects_adapter.TouchRippleAdapter;
import com.taldevo.toucheffectsmodule.effects_adapter.TouchScaleAdapter;
import com.taldevo.toucheffectsmodule.effects_adapter.TouchShakeAdapter;
import com.taldevo.toucheffectsmodule.effects_adapter.TouchStateAdapter;
import com.taldevo.toucheffectsmodule.types.TouchEffectsExtraType;
import com.taldevo.toucheffectsmodule.types.TouchEffectsSingleType;
import com.taldevo.toucheffectsmodule.types.TouchEffectsType;
import com.taldevo.toucheffectsmodule.types.TouchEffectsWholeType;

/**
 * Switches to the configured aspect-ratio adapter when the measured size
 * exceeds the limits of the AspectRatio extra setting.
 */
public class AspectRatioEffectsProxy extends BaseEffectsProxy {
    public AspectRatioEffectsProxy(EffectsAdapter adapter) {
        super(adapter);
    }

    @Override
    public void measuredSize(int measuredWidth, int measuredHeight) {
        BaseExtraBean bean = TouchEffectsManager.getExtraTypeMap().get(TouchEffectsExtraType.AspectRatio);
        boolean switchToAdapter = false;
        if (bean != null) {
            ExtraAspectRatioBean extraAspectRatioBean = (ExtraAspectRatioBean) bean;
            float width = extraAspectRatioBean.getWidth();
            float height = extraAspectRatioBean.getHeight();
            // Values above 1 act as pixel limits per axis. When both are at most 1, they form a
            // ratio. If width is above height, the view switches when it is wider than
            // width/height. If height is above width, it switches when it is narrower. Example:
            // 0.5 and 0.25 give ratio 2, so a 300x100 view (ratio 3) switches. Equal values never
            // switch in ratio mode.
            if ((width > 1 && measuredWidth > width)
                    || (height > 1 && measuredHeight > height)
                    || (width <= 1 && height <= 1
                    && ((width > height && width / height < (float) measuredWidth / measuredHeight)
                    || (height > width && width / height > (float) measuredWidth / measuredHeight)))) {
                switchToAdapter = true;
            }
        }
        if (switchToAdapter) {
            // Each switching measure builds a new adapter instance, and the previous mAdapter is
            // replaced.
            mAdapter = getAdapter(bean.getWholeType());
            mAdapter.initAttr(mContext, mAttributeSet);
            // initAttr runs before the size is forwarded, so the new adapter has its attributes
            // when it handles the measurement.
            mAdapter.measuredSize(measuredWidth, measuredHeight);
        } else {
            super.measuredSize(measuredWidth, measuredHeight);
        }
    }

    /**
     * Maps a type to a new adapter. For single types, only SHAKE is handled. Any other type is
     * treated as a whole type: STATE and both ripples take the manager's color bean, and SCALE
     * takes its scale bean.
     */
    private EffectsAdapter getAdapter(TouchEffectsType type) {
        if (type instanceof TouchEffectsSingleType) {
            switch ((TouchEffectsSingleType) type) {
                case SHAKE:
                    return new TouchShakeAdapter();
            }
        } else {
            switch ((TouchEffectsWholeType) type) {
                case STATE:
                    return new TouchStateAdapter(TouchEffectsManager.getColorBean());
                case RIPPLE_1:
                    return new TouchRipple1Adapter(TouchEffectsManager.getColorBean());
                case RIPPLE:
                    return new TouchRippleAdapter(TouchEffectsManager.getColorBean());
                case SCALE:
                    return new TouchScaleAdapter(TouchEffectsManager.getScaleBean());
            }
        }
        // Reached for single types other than SHAKE and for whole types not listed above.
        return null;
    }
}
