/*
 * The "how to play" page of the control panel: one card per topic.
 */
package cn.bratalin.tinyant;

import android.content.Context;
import android.widget.LinearLayout;

final class ColonyGuide {
    private ColonyGuide() {}

    /**
     * Appends five topic cards in fixed order using the launcher's card style. The texts quote
     * rules such as 3–20 sugar portions, a 20-second boost capped at 60 seconds and a restart from
     * 3 ants with 10 stores.
     */
    static void cards(Context context, LinearLayout body) {
        ColonyJournal.card(context, body, "蚁群怎么活", "蚂蚁从巢穴出门找方糖，把糖搬回仓库。仓库的糖喂饱成蚁，也用来孕育新的小蚂蚁；小蚂蚁长大后加入搬运。");
        ColonyJournal.card(context, body, "投喂与活跃", "“撒一把糖粒”在巢穴周边撒下3–20份糖粒；“活跃一下”让蚁群加速20秒，最多累积60秒。");
        ColonyJournal.card(context, body, "一轮的结束", "蚂蚁全部离世时本轮结束，成绩记入本地生存榜，随后从3只成蚁和10份储粮重新开始。");
        ColonyJournal.card(context, body, "策略与造型", "养成策略调整活跃、繁育、育幼和体力，在下一局生效。超过500只且储粮充足时，可以召集伙伴摆出集体造型。");
        ColonyJournal.card(context, body, "屏幕与搬家", "多块屏幕会连成一片空间；在“屏幕与摆放”里换布局，或把巢穴搬到下一屏。");
    }
}
