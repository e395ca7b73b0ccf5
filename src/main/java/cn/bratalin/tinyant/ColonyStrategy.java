/*
 * Holds the four strategy values for the next game and the dialog that edits them. NAMES, KEYS and
 * HELP are parallel arrays indexed 0 to 3. Values convert to and from JSON by KEYS, and from a
 * record's fields 7 to 10. show() takes the running service's values, lets four sliders write into
 * that array, and on a second confirmation snapshots the engine, restarts it with the new values
 * and commits the save synchronously, restoring the snapshot if any step fails.
 */
package cn.bratalin.tinyant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/** 四项共享的下一局策略。 */
final class ColonyStrategy {
    /**
     * Parallel to KEYS and HELP by index.
     */
    static final String[] NAMES = {"外出活跃", "繁育投入", "育幼速度", "体力保障"};
    static final String[] KEYS = {"activity", "breeding", "nursery", "vitality"};
    static final String[] HELP = {
        "调高：走得更快，余粮充足时也更常出门；成蚁需要更频繁吃饭。",
        "调高：有繁育条件时更快出生；每只仍消耗10份，幼蚁多了也更耗粮。",
        "调高：幼蚁进餐更频繁，更快吃满10餐长大；更容易挤占口粮。",
        "调高：成蚁更早回洞补满体力，繁育前多留口粮；外出时间和出生机会会减少。"};

    static JSONObject json(int[] values) throws JSONException {
        // A first value of 0 means not recorded, so an all-zero array, which fromRecord returns
        // for a short record, yields null instead of an object.
        if (values == null || values.length != 4 || values[0] == 0) return null;
        JSONObject object = new JSONObject();
        for (int i = 0; i < 4; i++) object.put(KEYS[i], values[i]);
        return object;
    }

    static int[] fromRecord(String[] fields) {
        int[] values = new int[4];
        // Records with fewer than 11 fields give all zeros; otherwise fields 7 to 10 map to
        // activity, breeding, nursery and vitality, and a non-numeric field throws
        // NumberFormatException.
        if (fields.length >= 11) {
            for (int i = 0; i < 4; i++) values[i] = Integer.parseInt(fields[i + 7]);
        }
        return values;
    }

    static String describe(int[] values) {
        // Same zero-first rule as json(), so unrecorded values show the placeholder text.
        if (values == null || values.length != 4 || values[0] == 0)
            return "策略：旧版本未记录";
        return "活跃 " + values[0] + " · 繁育 " + values[1] + "\n育幼 "
                + values[2] + " · 体力 " + values[3];
    }

    static String describe(JSONObject object) {
        if (object == null) return "策略：旧版本未记录";
        int[] values = new int[4];
        // optInt yields 0 for a missing key, so an object without activity also falls back to the
        // placeholder.
        for (int i = 0; i < 4; i++) values[i] = object.optInt(KEYS[i]);
        return describe(values);
    }

    /** 调整下一局策略，确认后保存本局成绩并按新策略重开。 */
    static void show(Activity activity) {
        // Only a live, loaded service can be edited; the same service is checked again at
        // confirmation, since it may close while the dialog is open.
        ColonyService service = ColonyService.active;
        if (service == null || !service.loaded) {
            Toast.makeText(activity, "请先打开桌面蚁群", Toast.LENGTH_SHORT).show();
            return;
        }
        // The sliders write straight into this array, and the confirmation passes it as the new
        // strategy.
        int[] values = service.engine.strategy();
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity); scroll.addView(root);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = ColonyJournal.dp(activity, 20);
        root.setPadding(pad, pad, pad, pad);
        ColonyJournal.card(activity, root, "本局养成策略",
                describe(values) + "\n每项10–100，50为均衡。参数在本局固定，调整后重开一局生效；本局成绩和原策略会保留。调高全部参数并不一定更好，粮食仍需实际搬回。");
        for (int index = 0; index < 4; index++) {
            LinearLayout block = new LinearLayout(activity); block.setOrientation(LinearLayout.VERTICAL);
            block.setPadding(pad, pad, pad, pad);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xfff0f4e9); background.setCornerRadius(
                    ColonyJournal.dp(activity, 18)); block.setBackground(background);
            LinearLayout.LayoutParams paddedBlock = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paddedBlock.bottomMargin = ColonyJournal.dp(activity, 12); root.addView(block, paddedBlock);
            TextView name = new TextView(activity);
            name.setText(NAMES[index] + "  " + values[index]);
            name.setTextSize(17f); name.setTextColor(Art.GREEN); block.addView(name);
            // The 10 to 100 range matches the card text; the stored value becomes the initial
            // progress, and setProgress clamps it into that range.
            SeekBar slider = new SeekBar(activity); slider.setMin(10); slider.setMax(100);
            slider.setProgress(values[index]);
            slider.setProgressTintList(ColorStateList.valueOf(Art.GREEN));
            slider.setThumbTintList(ColorStateList.valueOf(Art.GREEN));
            slider.setContentDescription(NAMES[index]);
            block.addView(slider);
            TextView help = new TextView(activity); help.setText(HELP[index]);
            help.setTextColor(Art.MUTED); help.setTextSize(13f); block.addView(help);
            final int changed = index;
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                    // Updates both the shared array and the label on every change, whether from
                    // the user or from code.
                    values[changed] = progress; name.setText(NAMES[changed] + "  " + progress);
                }
                @Override public void onStartTrackingTouch(SeekBar bar) { }
                @Override public void onStopTrackingTouch(SeekBar bar) { }
            });
        }
        ColonyJournal.card(activity, root, "先试一种取舍",
                "希望探索更多：活跃70、繁育40、育幼50、体力65。\n想在近处好收成时扩群：活跃50、繁育75、育幼70、体力50。\n这些只是尝试方向；到约100只的扩张期，先稳住运粮和成蚁体力，再继续增加出生。");
        // The one-element holder lets the show listener reach the dialog that create() returns.
        AlertDialog[] holder = new AlertDialog[1];
        holder[0] = new AlertDialog.Builder(activity).setTitle("养成策略 · 下一局")
                .setView(scroll).setNegativeButton("继续本局", null)
                .setPositiveButton("用这套策略重开", null).create();
        // Replacing the positive button's click after show keeps the dialog open while the nested
        // confirmation runs; it is dismissed only after a successful restart.
        holder[0].setOnShowListener(dialog -> holder[0].getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(tap -> new AlertDialog.Builder(activity)
                .setTitle("保存本局成绩并重新开始？")
                .setMessage(describe(values) + "\n\n从3只成蚁、10份储粮开始，历史成绩和旧策略保留。加入大厅后，参数随成绩同步。")
                .setNegativeButton("返回调整", null)
                .setPositiveButton("保存并开始", (confirm, which) -> {
            if (ColonyService.active != service || !service.loaded) {
                Toast.makeText(activity, "蚁群已关闭，请重新打开", Toast.LENGTH_SHORT).show();
                return;
            }
            // Serialized state taken before restarting and used for rollback; a null result aborts
            // before the engine changes, and the catch then skips the restore.
            String previous = service.engine.save();
            try {
                if (previous == null || !service.engine.restartStrategy(values))
                    throw new IllegalStateException();
                // commit blocks until the write is read back and matches, so a failed write
                // reaches the catch and the old colony is restored.
                service.store.commit(service.engine, service.activeGeometry,
                        service.onlineLedger.toString());
                service.refreshSprites();
                holder[0].dismiss();
                // The refresh is skipped when online is missing, not configured or already busy.
                if (service.online != null && service.online.configured()
                        && !service.online.busy) service.online.refresh();
                Toast.makeText(activity, "新一局已开始，策略和成绩已保存", Toast.LENGTH_SHORT).show();
            } catch (Exception error) {
                // 重开或写盘失败时恢复原来的蚁群。
                if (previous != null) {
                    service.engine.restore(previous);
                    service.engine.tick(0);
                }
                Toast.makeText(activity, "保存失败，已保留原来的蚁群",
                        Toast.LENGTH_LONG).show();
            }
        }).show()));
        holder[0].show();
    }
}
