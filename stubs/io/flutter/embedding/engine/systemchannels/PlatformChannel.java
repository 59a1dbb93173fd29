// Stands in for the Flutter embedding's PlatformChannel: the channel of a page's system-chrome calls. No Dart
// runs: a run or test plays the Dart side by calling the installed handler (getPlatformMessageHandler).
package io.flutter.embedding.engine.systemchannels;

import java.util.List;

public class PlatformChannel {
    private PlatformMessageHandler platformMessageHandler;

    public void setPlatformMessageHandler(PlatformMessageHandler handler) {
        platformMessageHandler = handler;
    }

    public PlatformMessageHandler getPlatformMessageHandler() {
        return platformMessageHandler;
    }

    public interface PlatformMessageHandler {
        void playSystemSound(SoundType soundType);

        void vibrateHapticFeedback(HapticFeedbackType feedbackType);

        void setPreferredOrientations(int androidOrientation);

        void setApplicationSwitcherDescription(AppSwitcherDescription description);

        void showSystemOverlays(List<SystemUiOverlay> overlays);

        void showSystemUiMode(SystemUiMode mode);

        void setSystemUiChangeListener();

        void restoreSystemUiOverlays();

        void setSystemUiOverlayStyle(SystemChromeStyle style);

        void popSystemNavigator();

        CharSequence getClipboardData(ClipboardContentFormat format);

        void setClipboardData(String text);

        boolean clipboardHasStrings();
    }

    /**
     * The real enum also has ALERT.
     */
    public enum SoundType { CLICK }

    /**
     * Only STANDARD; the real enum also has light, medium and heavy impacts and selection click.
     */
    public enum HapticFeedbackType { STANDARD }

    public enum SystemUiOverlay { TOP_OVERLAYS, BOTTOM_OVERLAYS }

    /**
     * Lacks the real IMMERSIVE_STICKY and EDGE_TO_EDGE modes.
     */
    public enum SystemUiMode { LEAN_BACK, IMMERSIVE }

    public enum ClipboardContentFormat { PLAIN_TEXT }

    public static class AppSwitcherDescription {
        public final int color;
        public final String label;

        public AppSwitcherDescription(int color, String label) {
            this.color = color;
            this.label = label;
        }
    }

    public static class SystemChromeStyle {
        public final Integer statusBarColor;

        public SystemChromeStyle(Integer statusBarColor) {
            this.statusBarColor = statusBarColor;
        }
    }
}
