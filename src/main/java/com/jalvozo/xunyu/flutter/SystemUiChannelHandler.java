/*
 * Wraps Flutter's platform message handler and sends nearly every call straight to the wrapped
 * delegate. The exception is showSystemOverlays: when the list holds exactly two equal entries,
 * the wrapper computes system UI flags itself. It writes them into PlatformPlugin's private
 * systemUiFlags field by reflection, then asks the plugin to redraw its overlays. Any other list
 * goes to the delegate. showSystemUiMode and setSystemUiChangeListener do nothing at all. The
 * reflected Field is looked up once in the constructor and reused by every later write.
 */
package com.jalvozo.xunyu.flutter;

import android.os.Build;
import android.view.View;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * 对底层Handler的封装
 */
public class SystemUiChannelHandler implements PlatformChannel.PlatformMessageHandler {
    /**
     * Receives every call except the two no-op methods; it is never null after construction.
     */
    private final PlatformChannel.PlatformMessageHandler delegate;
    private final PlatformPlugin platformPlugin;
    /**
     * Stays null if the reflective lookup fails, and then applySystemUiFlags quietly does nothing.
     */
    private Field viewField;


    /**
     * @param base        底层Handler
     * @param platformPlugin 通过反射写入系统UI标志位的对象
     */
    public SystemUiChannelHandler(@NotNull PlatformChannel.PlatformMessageHandler base, @NotNull PlatformPlugin platformPlugin) {
        // The delegate is assigned before the null check, but a null base still throws
        // RuntimeException, so no instance escapes with a null delegate.
        this.delegate = base;
        if (base == null) {
            throw new RuntimeException("base(PlatformChannel.PlatformMessageHandler)不可为空");
        }
        this.platformPlugin = platformPlugin;
        try {
            // A NoSuchFieldException is only printed, so construction succeeds even without the
            // field and flag writes become no-ops.
            viewField = PlatformPlugin.class.getDeclaredField("systemUiFlags");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过反射写入系统UI标志位并刷新
     *
     * @param visibility 系统UI标志位
     */
    private void applySystemUiFlags(int visibility) {
        // Every exception from the reflective write or the refresh is swallowed, so the caller
        // never learns whether the flags were applied.
        try {
            if (viewField == null) {
                return;
            }
            // Access is opened only for the single write and closed again right after it.
            viewField.setAccessible(true);
            this.viewField.set(this.platformPlugin, visibility);
            this.viewField.setAccessible(false);
            // The refresh must come after the field write so the plugin redraws with the new
            // flags.
            this.platformPlugin.updateSystemUiOverlays();
        } catch (Exception e) {
        }
    }

    /**
     * 两项相同时直接写入标志位，其余情况交给底层处理
     *
     * @param systemUiOverlays 需要显示的系统栏
     */
    @Override
    public void showSystemOverlays(List<PlatformChannel.SystemUiOverlay> systemUiOverlays) {
        // Only a list of exactly two equal entries takes this path, for example [TOP_OVERLAYS,
        // TOP_OVERLAYS]; an empty list, a single entry or two different entries goes to the
        // delegate.
        if (systemUiOverlays.size() == 2 && Objects.equals(systemUiOverlays.get(0), systemUiOverlays.get(1))) {
            int flags = 1796;
            if (systemUiOverlays.size() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags = 5892;
            }
            // For [TOP_OVERLAYS, TOP_OVERLAYS], SYSTEM_UI_FLAG_FULLSCREEN is cleared twice, which
            // gives the same result as clearing it once. For [BOTTOM_OVERLAYS, BOTTOM_OVERLAYS],
            // SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION is cleared instead.
            for (int i = 0; i < systemUiOverlays.size(); i++) {
                final PlatformChannel.SystemUiOverlay overlay = systemUiOverlays.get(i);
                switch (overlay) {
                    case TOP_OVERLAYS:
                        flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                        break;
                    case BOTTOM_OVERLAYS:
                        flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                        break;
                }
            }
            applySystemUiFlags(flags);
        } else {
            delegate.showSystemOverlays(systemUiOverlays);
        }
    }

    @Override
    public void showSystemUiMode(PlatformChannel.SystemUiMode mode) {
        // 不转发给底层
    }

    /**
     * This method and every override below it pass their arguments to the delegate unchanged, and
     * return the delegate's result where there is one.
     */
    @Override
    public void popSystemNavigator() {
        delegate.popSystemNavigator();
    }

    @Override
    public void setClipboardData(String value) {
        delegate.setClipboardData(value);
    }

    @Override
    public void vibrateHapticFeedback(PlatformChannel.HapticFeedbackType value) {
        delegate.vibrateHapticFeedback(value);
    }

    @Override
    public void setApplicationSwitcherDescription(PlatformChannel.AppSwitcherDescription message) {
        delegate.setApplicationSwitcherDescription(message);
    }

    @Override
    public void setSystemUiOverlayStyle(PlatformChannel.SystemChromeStyle message) {
        delegate.setSystemUiOverlayStyle(message);
    }

    @Override
    public void setPreferredOrientations(int androidOrientation) {
        delegate.setPreferredOrientations(androidOrientation);
    }

    @Override
    public void restoreSystemUiOverlays() {
        delegate.restoreSystemUiOverlays();
    }

    @Override
    public void playSystemSound(PlatformChannel.SoundType soundType) {
        delegate.playSystemSound(soundType);
    }

    @Override
    public boolean clipboardHasStrings() {
        return delegate.clipboardHasStrings();
    }

    @Override
    public CharSequence getClipboardData(PlatformChannel.ClipboardContentFormat contentFormat) {
        return delegate.getClipboardData(contentFormat);
    }

    @Override
    public void setSystemUiChangeListener() {
        // 不转发给底层
    }
}
