// Stand-in for appeng.core.localization.ButtonToolTips (skeleton: members are added from the mod's callers).
package appeng.core.localization;

public class ButtonToolTips {
    public static class AutoExport {
    }
    public static class AutoExportOff {
    }
    public static class AutoExportOn {
    }
    public static class OpenGuide {
    }
}
