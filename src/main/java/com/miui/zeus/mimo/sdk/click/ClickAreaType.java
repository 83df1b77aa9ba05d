package com.miui.zeus.mimo.sdk.click;

/**
 * The areas of an ad that a user clicks.
 */
public enum ClickAreaType {
    ICON("图标"),
    TITLE("标题"),
    SUMMARY("描述"),
    IMAGE("图片"),
    VIDEO("视频"),
    BUTTON("按钮"),
    HAND_GUIDE("手势引导");

    /**
     * Only a label. Gson matches the ad JSON's keys to the constant names, so renaming a constant
     * breaks ads that use it.
     */
    private final String describe;

    ClickAreaType(String describe) {
        this.describe = describe;
    }

    public String getDescribe() {
        return describe;
    }
}
