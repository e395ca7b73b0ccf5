/*
 * Builds the online lobby dialog from the session's latest polled view and local ledger, and
 * rebuilds it whenever the session reports a change. The constructor installs render as the
 * session's listener, shows the dialog and then asks for a refresh; dismissing the dialog clears
 * the listener again. render lays out either a join form or the member list, incoming food
 * requests, recent gifts and a ranks button. amount and perform turn a chosen interaction and
 * quantity into a session give or ask call.
 */
package cn.bratalin.tinyant;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class OnlineLobby {

 final Activity activity;
 final OnlineSession session;
 final AlertDialog dialog;
 final LinearLayout body;
 /**
  * Holds the typed ID across re-renders, because render removes every view and recreates the input
  * field, so without it a failed connect would leave the field empty.
  */
 String draftId = "";

 OnlineLobby(Activity activity, OnlineSession session) {
  this.activity = activity;
  this.session = session;
  ScrollView scroll = new ScrollView(activity);
  body = new LinearLayout(activity);
  body.setOrientation(LinearLayout.VERTICAL);
  body.setPadding(24, 20, 24, 20);
  scroll.addView(body);
  dialog = new AlertDialog.Builder(activity)
    .setTitle("蚁群大厅")
    .setView(scroll)
    .setPositiveButton("回到蚁群", null)
    .create();
  // The session keeps a single listener slot, so every change it reports (a sync starting or
  // finishing) rebuilds this dialog's body, and opening another lobby replaces this hook.
  this.session.listener = this::render;
  // Sets the session's listener to null, whichever listener is installed at that moment, so later
  // changes no longer rebuild views of a closed dialog.
  dialog.setOnDismissListener(ignored -> {
   if (this.session.listener != null) this.session.listener = null;
  });
  // Rendering before show displays the cached state at once. refresh afterwards does nothing
  // unless an ID is already stored.
  render();
  dialog.show();
  session.refresh();
 }

 /**
  * Opens nothing and only shows a toast unless there is an active ColonyService with an online
  * session.
  */
 static void show(Activity activity) {
  ColonyService service = ColonyService.active;
  if (service == null || service.online == null) {
   Toast.makeText(activity, "请先打开桌面蚁群", Toast.LENGTH_SHORT).show();
   return;
  }
  new OnlineLobby(activity, service.online);
 }

 void text(String text) {
  TextView view = new TextView(activity);
  view.setText(text);
  view.setTextColor(Art.INK);
  view.setTextSize(14);
  view.setPadding(4, 10, 4, 10);
  body.addView(view);
 }

 void button(String label, Runnable action) {
  Button button = new Button(activity);
  button.setText(label);
  button.setAllCaps(false);
  // Buttons are disabled while a sync is in flight. Because render runs again when busy is
  // cleared, a fresh set of enabled buttons replaces them once the request finishes.
  button.setEnabled(!session.busy);
  body.addView(button);
  button.setOnClickListener(ignored -> action.run());
 }

 EditText field(String hint, String value) {
  EditText input = new EditText(activity);
  input.setSingleLine();
  input.setHint(hint);
  input.setText(value);
  body.addView(input);
  return input;
 }

 void render() {
  body.removeAllViews();
  text(session.message);
  // With no stored ID, only the intro card, the ID field and the join button are shown, and the
  // early return skips everything else.
  if (!session.configured()) {
   ColonyJournal.card(activity, body,
     "认识其他蚁群",
     "选一个属于你的唯一ID，加入公网大厅。查看在线蚁群，互赠成蚁与粮食，发送求助，一起记录养群成绩。这个ID会随应用保存在本机，下次自动连接。");
   EditText id = field("唯一ID：3–24位小写字母或数字", draftId);
   button("使用这个ID加入", () -> {
    // The trimmed ID is saved before connecting so that the rebuilt form still shows it if the
    // join fails.
    draftId = id.getText().toString().trim();
    session.connect(OnlineSession.DEFAULT_BASE, draftId);
   });
   return;
  }
  text("我的ID：" + session.id()
    + "\n单次最多10只成蚁 / 100份库存。到达仓容上限时分批入库；待收礼物不会因离线消失。求助由对方决定是否赠送。");
  button("立即刷新 / 重试待发", session::refresh);
  JSONObject ledger = session.service.onlineLedger;
  JSONArray pending = ledger.optJSONArray("outbox");
  if (pending != null && pending.length() > 0) {
   text("待发送 " + pending.length() + " 笔，已从本地预留；重试不会重复扣除。");
  }
  // A positive partialSeq marks a food gift that was only partly credited; partialAmount is the
  // part already in stock.
  if (ledger.optLong("partialSeq") > 0) {
   text("当前粮食已到账 " + ledger.optInt("partialAmount") + " 份，其余等待仓库空位。");
  }
  JSONArray members = session.view.optJSONArray("members");
  text("在线蚁群");
  if (members == null || members.length() == 0) text("暂时没有在线记录");
  // The null test in the loop condition lets a missing members array skip the loop entirely.
  for (int index = 0; members != null && index < members.length(); index++) {
   JSONObject member = members.optJSONObject(index);
   if (member == null) continue;
   String id = member.optString("id");
   text(id + " · " + member.optInt("population") + " 只 · 仓库 "
     + member.optInt("stock") + " / " + member.optInt("capacity") + "\n"
     + ColonyStrategy.describe(member.optJSONObject("strategy")));
   // The colony's own entry is listed without an interaction button.
   if (!id.equals(session.id())) {
    button("与 " + id + " 互动", () ->
      new AlertDialog.Builder(activity)
        .setTitle(id)
        .setItems(new String[]{"赠送成蚁", "赠送粮食", "请求粮食"}, (dialog, choice) ->
          amount(id, choice))
        .show());
   }
  }
  JSONArray requests = session.view.optJSONArray("requests");
  if (requests != null && requests.length() > 0) text("收到的粮食求助");
  for (int index = 0; requests != null && index < requests.length(); index++) {
   JSONObject request = requests.optJSONObject(index);
   if (request == null) continue;
   String sender = request.optString("sender");
   int amount = request.optInt("amount");
   long seq = request.optLong("seq");
   // The request's seq is passed to give as the request number. The session derives the operation
   // ID from it, so repeated answers to one request carry the same ID.
   button(sender + " 请求 " + amount + " 份粮食", () ->
     new AlertDialog.Builder(activity)
       .setTitle("回应 " + sender)
       .setMessage("赠送会从自己的仓库扣除 " + amount + " 份粮食。")
       .setPositiveButton("同意赠送", (dialog, choice) -> session.give(sender, "food", amount, seq))
       .setNegativeButton("忽略这次求助", (dialog, choice) -> session.dismiss(seq))
       .show());
  }
  JSONArray sent = session.view.optJSONArray("sent");
  if (sent != null && sent.length() > 0) text("最近赠送");
  // Only the first ten entries are shown. Any kind other than "ants" is labelled as food, and any
  // state other than "received" is shown as pending.
  for (int index = 0; sent != null && index < Math.min(10, sent.length()); index++) {
   JSONObject gift = sent.optJSONObject(index);
   if (gift == null) continue;
   text(gift.optString("recipient") + " · " + gift.optInt("amount")
     + (gift.optString("kind").equals("ants") ? " 只成蚁" : " 份粮食")
     + " · " + (gift.optString("state").equals("received")
       ? "已全部到账" : "待对方接收 / 等待空位"));
  }
  button("联网生存榜", this::ranks);
  text("当前同步大厅、礼物及成绩，不同步整局蚁群位置。收到援助的轮次会标注互助。身份保存在本机，覆盖升级保留；卸载会丢失身份凭据。");
 }

 /**
  * kind 0 gives ants with presets 1/5/10; kinds 1 and 2 use food presets 10/50/100. For example,
  * kind 1 with choice 1 gives 50 food.
  */
 void amount(String peer, int kind) {
  boolean ants = kind == 0;
  String label = kind == 2 ? "请求粮食" : (ants ? "赠送成蚁" : "赠送粮食");
  new AlertDialog.Builder(activity)
    .setTitle(label + " · " + peer)
    .setItems(ants ? new String[]{"1只", "5只", "10只", "自定义（1–10）"}
      : new String[]{"10份", "50份", "100份", "自定义（1–100）"}, (dialog, choice) -> {
     if (choice < 3) perform(peer, kind, (ants ? new int[]{1, 5, 10} : new int[]{10, 50, 100})[choice]);
     else {
      EditText input = new EditText(activity);
      input.setInputType(InputType.TYPE_CLASS_NUMBER);
      AlertDialog custom = new AlertDialog.Builder(activity)
        .setTitle(label + "数量")
        .setView(input)
        .setPositiveButton("确定", null)
        .setNegativeButton("返回", null)
        .create();
      // Replacing the positive button's click handler once the dialog is shown keeps it open on
      // bad input; the builder's own handler would dismiss it automatically.
      custom.setOnShowListener(ignored -> custom.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(ok -> {
         try {
          int amount = Integer.parseInt(input.getText().toString());
          // An out-of-range value reuses the parse-error path, as does empty input. For example,
          // 11 ants or 0 food shows the field error and keeps the dialog open.
          if (amount < 1 || amount > (ants ? 10 : 100)) throw new NumberFormatException();
          custom.dismiss();
          perform(peer, kind, amount);
         } catch (NumberFormatException bad) {
          input.setError(ants ? "请输入1到10" : "请输入1到100");
         }
        }));
      custom.show();
     }
    })
    .show();
 }

 /**
  * Gifts pass request 0, so the session generates a fresh random operation ID for each one.
  */
 void perform(String peer, int kind, int amount) {
  if (kind == 2) session.ask(peer, amount);
  else session.give(peer, kind == 0 ? "ants" : "food", amount, 0);
 }

 /**
  * Row numbers come from array order (index 0 is shown as #1). An ended value of 0 is labelled as
  * still growing and anything else as settled.
  */
 void ranks() {
  ScrollView scroll = new ScrollView(activity);
  LinearLayout page = new LinearLayout(activity);
  page.setOrientation(LinearLayout.VERTICAL);
  page.setPadding(20, 16, 20, 16);
  scroll.addView(page);
  JSONArray ranks = session.view.optJSONArray("ranks");
  if (ranks == null || ranks.length() == 0) ColonyJournal.card(activity, page,
    "等待成绩", "加入后会同步本轮和本地历史榜单。");
  for (int index = 0; ranks != null && index < ranks.length(); index++) {
   JSONObject row = ranks.optJSONObject(index);
   if (row == null) continue;
   ColonyJournal.card(activity, page,
     "#" + (index + 1) + " · " + row.optString("owner")
       + (row.optInt("assisted") > 0 ? " · 互助" : ""),
     "峰值 " + row.optInt("peak") + "只 · 存活 "
       + ColonyJournal.duration(row.optDouble("seconds")) + "\n"
       + (row.optLong("ended") == 0 ? "仍在生长" : "已结算") + "\n"
       + ColonyStrategy.describe(row.optJSONObject("strategy")));
  }
  new AlertDialog.Builder(activity)
    .setTitle("联网生存榜 · 玩家本地成绩")
    .setView(scroll)
    .setPositiveButton("返回大厅", null)
    .show();
 }
}
