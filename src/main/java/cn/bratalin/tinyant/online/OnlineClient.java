/*
 * Keeps a local colony in step with an HTTPS lobby service. Gifts of food or ants are taken from
 * the colony into a ledger outbox and posted to the server. Incoming gifts are applied in sequence
 * order and tracked with a cursor. Every call goes through request(), which adds the client id and
 * bearer token and checks response size and status. Ledger and colony changes happen only inside
 * Host.commit mutations, while status and ledger reads happen outside them, so several mutations
 * re-check the state they rely on. poll() flushes the outbox, receives and acknowledges gifts,
 * then turns changes in sent-gift states and food requests into ledger events.
 */
package cn.bratalin.tinyant.online;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OnlineClient {
    final String base, id, token; final Host host;
    public OnlineClient(String url, String id, String token, Host host) throws Exception {
        java.net.URI u=new java.net.URI(url);
        // Paths are appended to the raw string, so a query or fragment would swallow them;
        // embedded credentials and non-HTTPS schemes are refused as well.
        if(!"https".equals(u.getScheme())||u.getHost()==null||u.getUserInfo()!=null||u.getQuery()!=null||u.getFragment()!=null)
            throw new java.io.IOException("服务器需要有效的 HTTPS 地址");
        if(!id.matches("[a-z0-9_-]{3,24}"))throw new java.io.IOException("ID需3–24位小写字母、数字、下划线或短横线");
        this.base=url.replaceAll("/+$",""); this.id=id; this.token=token; this.host=host;
    }

    public JSONObject request(String p, JSONObject o) throws Exception {
        // The id is written into the caller's object itself, so gift objects passed in by flush
        // carry it too.
        o.put("id",id);
        java.net.HttpURLConnection c=(java.net.HttpURLConnection)new java.net.URL(base+p).openConnection();
        // Redirects are not followed, so a 3xx answer ends in one of the exceptions below.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(12000);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type","application/json; charset=utf-8");
        c.setRequestProperty("Authorization","Bearer "+token);
        // The length is the UTF-8 byte count, not the character count, so non-ASCII text is sized
        // correctly.
        byte[] b=o.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(b.length);
        try {
            try(java.io.OutputStream os=c.getOutputStream()){os.write(b);}
            // Error bodies are read as well, so the server's "error" message can be shown.
            int code=c.getResponseCode(); java.io.InputStream in=code>=200&&code<300?c.getInputStream():c.getErrorStream();
            if(in==null)throw new java.io.IOException("联网服务暂时不可用（"+code+"）");
            java.io.ByteArrayOutputStream buf=new java.io.ByteArrayOutputStream();
            // The 512 KiB limit is checked before each write: a body of exactly 524288 bytes
            // passes, and one more byte fails.
            try(java.io.InputStream s=in){byte[] d=new byte[8192];int n;while((n=s.read(d))!=-1){if(buf.size()+n>512*1024)throw new java.io.IOException("服务响应过大");buf.write(d,0,n);}}
            // An error body that is not JSON, such as a gateway's page, falls back to the status message.
            JSONObject r;try{r=new JSONObject(buf.toString("UTF-8"));}catch(org.json.JSONException e){if(code==200)throw e;r=new JSONObject();}
            // Any status other than 200 throws, including other 2xx codes, whose body was still
            // parsed above.
            if(code!=200)throw new java.io.IOException(r.optString("error","连接失败（"+code+"）"));
            return r;
        } finally { c.disconnect(); }
    }
    /**
     * A missing "protocol" field reads as 0, so it also fails the join.
     */
    public void join() throws Exception{if(request("/v1/join",new JSONObject()).optInt("protocol")!=1)throw new java.io.IOException("大厅协议版本不同，请先更新应用");}
    public void leave() throws Exception{request("/v1/leave",new JSONObject());}

    /**
     * A missing array is created and stored in the object, so later puts on it change the ledger.
     */
    static JSONArray arr(JSONObject o,String k)throws Exception{JSONArray a=o.optJSONArray(k);if(a==null){a=new JSONArray();o.put(k,a);}return a;}
    static boolean has(JSONArray a,String v){for(int i=0;i<a.length();i++)if(v.equals(a.optString(i)))return true;return false;}
    static void event(JSONObject l,String key,String type,String from,String to,
                      String kind,int amount,int remaining) throws Exception{
        JSONArray a=arr(l,"events");
        // Events are de-duplicated by key, so re-running a commit with the same key adds nothing.
        for(int i=0;i<a.length();i++)if(key.equals(a.getJSONObject(i).optString("key")))return;
        a.put(new JSONObject().put("key",key).put("type",type).put("from",from).put("to",to).put("kind",kind)
                .put("amount",amount).put("total",remaining).put("time",System.currentTimeMillis()));
        // Only the newest 100 are kept; with 101 entries, indices 1 to 100 are copied.
        if(a.length()>100){JSONArray n=new JSONArray();for(int i=a.length()-100;i<a.length();i++)n.put(a.get(i));l.put("events",n);}
    }

    public void give(String to,String kind,int amount,String op,long request) throws Exception{
        // Food is limited to 1–100 and ants to 1–10, and the giver cannot target its own id.
        if(to.equals(id)||!to.matches("[a-z0-9_-]{3,24}")||!(kind.equals("food")||kind.equals("ants"))||amount<1||amount>(kind.equals("food")?100:10))
            throw new java.io.IOException("赠送数量或目标ID无效");
        host.commit((c,l)->{ JSONArray ob=arr(l,"outbox");
            // op works as an idempotency key: if the same op is already queued, nothing is taken
            // from the colony again.
            for(int i=0;i<ob.length();i++)if(op.equals(ob.getJSONObject(i).getString("op")))return;
            // A positive request links the gift to a food request; once that request is answered,
            // a repeat gift takes nothing.
            if(request>0&&has(arr(l,"answered"),Long.toString(request)))return;
            // Kind code 0 means food and 1 means ants, matching the codes passed to receive in
            // poll.
            String payload=c.take(kind.equals("food")?0:1,amount);
            if(payload==null)throw new java.io.IOException(kind.equals("food")?"仓库可赠送粮食不足":"可赠成蚁不足：须保留成蚁及两成蚁照顾一幼蚁；繁忙、临危或缩仓放不下粮食时不能赠送");
            ob.put(new JSONObject().put("to",to).put("kind",kind).put("amount",amount).put("payload",payload).put("op",op).put("request",request));
        });
        // If sending fails here, the gift stays in the outbox for a later flush or poll.
        flush();
    }
    /** Sends every pending gift in the outbox; each accepted gift is removed from the outbox and recorded as a sent event. */
    public void flush() throws Exception{
        JSONArray out=arr(host.ledger(),"outbox");
        // The loop runs over the outbox as read before sending; an exception from request stops it
        // and leaves this gift and later ones queued.
        for(int n=0;n<out.length();n++){
            JSONObject gift=out.getJSONObject(n);
            JSONObject response=request("/v1/give",gift);
            String key=gift.getString("op"); long request=gift.optLong("request");
            // Entries are removed by op against the outbox as it is now, not by index, because the
            // outbox can change between the read and the commit.
            host.commit((c,l)->{ JSONArray current=arr(l,"outbox"),k=new JSONArray();
                for(int i=0;i<current.length();i++)if(!key.equals(current.getJSONObject(i).getString("op")))k.put(current.getJSONObject(i));
                l.put("outbox",k);
                if(request>0&&!has(arr(l,"answered"),Long.toString(request)))arr(l,"answered").put(Long.toString(request));
                event(l,"sent:"+response.getLong("seq"),"sent",id,gift.getString("to"),gift.getString("kind"),gift.getInt("amount"),gift.getInt("amount")); });
        }
    }

    public JSONObject poll() throws Exception{
        flush();
        JSONObject status=host.status(),r=request("/v1/poll",status); JSONArray in=r.getJSONArray("incoming");
        boolean polledAfterAccept=false;
        for(int i=0;i<in.length();i++){
            JSONObject p=in.getJSONObject(i); long seq=p.getLong("seq");
            int amount=p.getInt("amount"); String kind=p.getString("kind"),payload=p.getString("payload");
            if(amount<1||amount>(kind.equals("food")?100:10)||!(kind.equals("food")||kind.equals("ants")))throw new java.io.IOException("服务礼物数据无效");
            // The cursor is the highest fully received seq; gifts at or below it were applied
            // earlier and only need acknowledging.
            JSONObject ledger=host.ledger();
            if(seq>ledger.optLong("cursor")){
                // Delivery stops at the first gift that cannot fit (full store, or population over
                // 1000), so later gifts wait and order is kept.
                JSONObject before=host.status(); if(kind.equals("food")&&before.optInt("stock")>=before.optInt("capacity"))break;
                // Only the part not yet received of a partly received gift must fit.
                int left=amount-(ledger.optLong("partialSeq")==seq?ledger.optInt("partialAmount"):0);
                if(kind.equals("ants")&&before.optInt("population")+left>1000)break;
                host.commit((c,l)->{ if(seq<=l.optLong("cursor"))return;
                    // Partial progress belongs to a single seq; a different seq arriving while one
                    // is partly received means the server's order changed.
                    long current=l.optLong("partialSeq"); if(current!=0&&current!=seq)throw new java.io.IOException("收件顺序发生变化，已暂停到账");
                    int received=l.optInt("partialAmount"),remaining=amount-received;
                    int now=c.receive(kind.equals("food")?0:1,remaining,payload);
                    // Example: 10 ants at seq 42 with 6 accepted gives key "received:42:6" and
                    // partialAmount 6; the next poll offers 4, reaches 10, and moves the cursor to
                    // 42.
                    if(now>0){received+=now;event(l,"received:"+seq+":"+received,"received",p.getString("sender"),id,kind,now,amount-received);
                        JSONArray assisted=arr(l,"assisted");if(!has(assisted,c.round()))assisted.put(c.round());
                        if(received==amount)l.put("cursor",seq).put("partialSeq",0).put("partialAmount",0);
                        else l.put("partialSeq",seq).put("partialAmount",received); }
                });
            }
            // A partial or zero receipt leaves seq above the cursor; the loop stops without
            // acknowledging, so the server offers the gift again.
            if(seq>host.ledger().optLong("cursor")){polledAfterAccept=true;break;}
            request("/v1/received",new JSONObject().put("seq",seq));polledAfterAccept=true;
        }
        // Polls again after any acknowledgement or partial receipt, so the sent and request lists
        // reflect it.
        if(polledAfterAccept)r=request("/v1/poll",host.status());
        JSONArray sent=r.optJSONArray("sent"),requests=r.optJSONArray("requests"); JSONObject ledger=host.ledger();
        JSONObject previousStates=ledger.optJSONObject("sentStates"); JSONArray previousRequests=ledger.optJSONArray("requestNotices");
        // A ledger that has not yet stored these lists always counts as changed.
        boolean stateChanged=previousStates==null||previousRequests==null;
        if(sent!=null){stateChanged|=previousStates==null||previousStates.length()!=sent.length();
            for(int i=0;i<sent.length();i++){JSONObject item=sent.getJSONObject(i);
                if(previousStates==null||!item.optString("state").equals(previousStates.optString(Long.toString(item.getLong("seq")))))stateChanged=true;}}
        if(requests!=null){stateChanged|=previousRequests==null||previousRequests.length()!=requests.length();
            for(int i=0;i<requests.length();i++)if(previousRequests==null||!has(previousRequests,Long.toString(requests.getJSONObject(i).getLong("seq"))))stateChanged=true;}
        if(stateChanged&&(sent!=null||requests!=null))host.commit((c,l)->{ JSONObject old=l.optJSONObject("sentStates"),next=new JSONObject();
            if(sent!=null)for(int i=0;i<sent.length();i++){JSONObject item=sent.getJSONObject(i);String k=Long.toString(item.getLong("seq"));
                // A seq already known in another state that now reads "received" gets a delivered
                // event.
                String state=item.getString("state");next.put(k,state);if("received".equals(state)&&old!=null&&!"received".equals(old.optString(k))&&old.has(k))event(l,"delivered:"+k,"delivered",id,item.getString("recipient"),item.getString("kind"),item.getInt("amount"),item.getInt("amount"));
                // A seq first seen already received gets a delivered event only if this ledger
                // logged its sent event.
                if("received".equals(state)&&(old==null||!old.has(k))){JSONArray ev=arr(l,"events");for(int j=0;j<ev.length();j++)if(("sent:"+k).equals(ev.getJSONObject(j).optString("key"))){event(l,"delivered:"+k,"delivered",id,item.getString("recipient"),item.getString("kind"),item.getInt("amount"),item.getInt("amount"));break;}}}
            l.put("sentStates",next);JSONArray oldRequests=arr(l,"requestNotices"),nowRequests=new JSONArray();
            // Each new request seq adds a request event; seqs missing from the server list drop
            // out of requestNotices.
            if(requests!=null)for(int i=0;i<requests.length();i++){JSONObject item=requests.getJSONObject(i);String key=Long.toString(item.getLong("seq"));nowRequests.put(key);if(!has(oldRequests,key))event(l,"request:"+key,"request",item.getString("sender"),id,"food",item.getInt("amount"),0);}
            l.put("requestNotices",nowRequests); });
        return r;
    }
    /**
     * The event is logged only after the server call succeeds.
     */
    public void ask(String to,int amount,String op)throws Exception{request("/v1/request",new JSONObject().put("to",to).put("amount",amount).put("op",op));
        host.commit((c,l)->event(l,"asked:"+op,"asked",id,to,"food",amount,0));}
    public void dismiss(long seq)throws Exception{request("/v1/dismiss",new JSONObject().put("seq",seq));}

    /**
     * take returns a payload or null when the colony cannot give; receive returns how much it
     * accepted, which can be less than offered.
     */
    public interface Colony{String round();int receive(int kind,int amount,String payload);String take(int kind,int amount);}
    public interface Mutation{void apply(Colony c,JSONObject l)throws Exception;}
    public interface Host{void commit(Mutation m)throws Exception;JSONObject status()throws Exception;JSONObject ledger()throws Exception;}
}
