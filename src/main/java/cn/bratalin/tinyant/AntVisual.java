/*
 * The six ant species as the engine defines them. Engine.speciesInfo() gives six floats per
 * species: body sway, leg stride, body size, walking speed, appetite and brood factor; the
 * drawing code reads sway, stride and size, and the appearance page shows the last three.
 * A model index joins species, form (the ant's variant 0-2) and wings.
 */
package cn.bratalin.tinyant;

import java.util.Locale;

final class AntVisual {
    static final int SPECIES = 6, MODELS = SPECIES * 6, INFO = 6;
    static final float[] INFO_TABLE = Engine.speciesInfo();
    static final float[] SWAY = column(0), STRIDE = column(1);
    static final String[] NAMES = {"红褐林蚁", "黑亮弓背蚁", "黄猄蚁", "长鼻象蚁", "蛛形猎蚁", "花间蜜蚁"};
    static final String[] FEATURES = {"均衡的老朋友，步伐稳当。", "个头大、腿长，走得远也吃得多。", "轻快灵巧，繁育积极。",
            "宽头慢行，省粮耐饿。", "细腿猎手，行动最快。", "爱甜食的小个子，幼蚁长得快。"};

    private AntVisual() {}

    private static float[] column(int c) {
        float[] out = new float[SPECIES];
        for (int i = 0; i < SPECIES; i++) out[i] = INFO_TABLE[i * INFO + c];
        return out;
    }

    /** Walking speed, appetite and brood of a species, each relative to species 0. */
    static String balance(int species) {
        int b = species * INFO;
        return String.format(Locale.CHINA, "速度 ×%.2f · 食量 ×%.2f · 繁育 ×%.2f",
                INFO_TABLE[b + 3], INFO_TABLE[b + 4], INFO_TABLE[b + 5]);
    }

    /** The species' body size, larger for soldiers (variant 1) and commanders (variant 2). */
    static float size(int species, int variant) {
        return INFO_TABLE[Math.floorMod(species, SPECIES) * INFO + 2] * (variant == 2 ? 1.3f : variant == 1 ? 1.15f : 1f);
    }

    static int model(int species, int variant, boolean winged) {
        return (winged ? SPECIES * 3 : 0) + Math.floorMod(variant, 3) * SPECIES + Math.floorMod(species, SPECIES);
    }
}
