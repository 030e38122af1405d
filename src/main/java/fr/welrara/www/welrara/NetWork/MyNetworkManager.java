/*
 * Wraps one API call in an AsyncTask: doInBackground records the mode and hands the params to a
 * NetworkToolKit whose two hooks route back here, execute_API to build the POST and choose the URL
 * by mode, and parseInputStream to read the JSON reply into responseObject. Each key is handled in
 * parseKey, then setRanks numbers the ranking rows. A successful home reply (mode 11) also
 * triggers logo sprite downloads on the same background thread before the result reaches the UI
 * thread. While a logo request is running, the sprite field switches the parser from API replies
 * to logo replies.
 */
package fr.welrara.www.welrara.NetWork;

import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;

import fr.welrara.www.welrara.Database.TeamImgDbHelper;
import fr.welrara.www.welrara.Entities.Entity_BetList;
import fr.welrara.www.welrara.Entities.Entity_Classement;
import fr.welrara.www.welrara.Entities.Entity_UserBets;
import fr.welrara.www.welrara.Globals;
import fr.welrara.www.welrara.Preferences.SharedPrefMng_V1;
import fr.welrara.www.welrara.Preferences.SharedPref_V1;
import fr.welrara.www.welrara.SpriteCacheManager;
import fr.welrara.www.welrara.UrlPostParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Executed as (Integer mode, Hashtable args). The reply fills responseObject, then one callback
 * runs on the UI thread: onPostExecute_API on success, onMaintenance, onPostExecuteFail with the
 * refused request's HTTP code, or onDoInBackgroundFail when the server could not be reached.
 */
public abstract class MyNetworkManager extends AsyncTask<Object, Void, Integer> {
    // 1 : login, 11 : home, 12 : liste de paris, 13 : enregistrement des paris,
    // 15 : classement d'une compétition, 16 : page du classement d'une liste
    public static final int MODE_LOGIN = 1;

    protected Context context;
    protected int mode;
    public Hashtable responseObject = new Hashtable();

    private NetworkToolKit ntk;
    /** Set while a logo sprite is fetched, whose reply is parsed apart. */
    private String sprite = null;

    public MyNetworkManager(Context _context) {
        context = _context;
        // The toolkit is an anonymous subclass whose request and parse hooks call back into this
        // task, so both run on the background thread inside startNetworkAccess.
        ntk = new NetworkToolKit(context) {
            @Override
            protected Integer requestQuery(Hashtable<String, String> options) {
                return execute_API(options);
            }

            @Override
            protected boolean parseInputStream_hook(InputStream in) {
                return parseInputStream(in);
            }
        };
        // Built once per task; each downloadUrl of this task, logo requests included, reuses the
        // same socket factory.
        ntk.initTrustManager();
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // mode must be set before startNetworkAccess, because execute_API, getUrl and parseKey
        // read this field, not the toolkit's copy that startNetworkAccess also sets.
        mode = (Integer) params[0];
        return ntk.startNetworkAccess(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // RESULT_OK is 0 and RESULT_FAILED is 1, values no HTTP status takes, so the other
        // branches test real status codes: 503 means maintenance and any other code is a refusal
        // passed on unchanged.
        if (result == NetworkToolKit.RESULT_OK) {
            onPostExecute_API(result);
        } else if (result == HttpURLConnection.HTTP_UNAVAILABLE) {
            onMaintenance();
        } else if (result == NetworkToolKit.RESULT_FAILED) {
            onDoInBackgroundFail();
        } else {
            onPostExecuteFail(result);
        }
    }

    protected abstract void onPostExecute_API(int result);

    protected abstract void onMaintenance();

    protected abstract void onPostExecuteFail(int result);

    protected abstract void onDoInBackgroundFail();

    private String getUrl() {
        switch (mode) {
            case MODE_LOGIN: return Globals.WEB_URL_HTTPS + "/oauth/v2/token";
            case 11: return Globals.WEB_URL_HTTPS + Globals.API + "/home";
            case 12: return Globals.WEB_URL_HTTPS + Globals.API + "/betlist";
            case 13: return Globals.WEB_URL_HTTPS + Globals.API + "/betlist/save";
            case 15: return Globals.WEB_URL_HTTPS + Globals.API + "/competition/classement";
            // Mode 16, and any mode not listed above, goes to the list ranking route.
            default: return Globals.WEB_URL_HTTPS + Globals.API + "/betlist/classement";
        }
    }

    private int execute_API(Hashtable<String, String> options) {
        // An absent token gives the empty string, which is still posted for every mode except
        // MODE_LOGIN.
        String connection_token = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getString("CONNECTION_TOKEN", "");
        UrlPostParams post = new UrlPostParams();
        // The token request identifies the app with its client id and secret instead of an access
        // token; the user's name and password arrive through options.
        if (mode == MODE_LOGIN) {
            post.add("grant_type", "password");
            post.add("client_id", Globals.OAUTH_CLIENT_ID);
            post.add("client_secret", Globals.SECRET_ID);
        } else {
            post.add("access_token", connection_token);
        }
        // Caller options are appended after the fixed fields, in the Hashtable's own iteration
        // order.
        for (String key : options.keySet()) {
            post.add(key, options.get(key));
        }
        try {
            int result = ntk.downloadUrl(getUrl(), post);
            // Logos are refreshed only after a fully parsed home reply, because updateLogos reads
            // the version fields that the parse has just stored. An IOException from a logo
            // request reaches the catch below, so the home call then reports RESULT_FAILED.
            if (result == NetworkToolKit.RESULT_OK && mode == 11) {
                updateLogos(connection_token);
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return NetworkToolKit.RESULT_FAILED;
        }
    }

    /**
     * Fetches the league sprite, and each competition's team sprite, whose version on the server
     * is newer than the stored one.
     */
    private void updateLogos(String connection_token) throws IOException {
        SharedPref_V1 pref = new SharedPref_V1();
        pref.readFromSharedPref(context);
        // The league sprite is fetched only when the reply carries a version above the stored one,
        // and the new version is stored only if the download returned RESULT_OK, so a failed
        // download is tried again on the next home reply. Example: stored 3, reply 4, download OK,
        // stored becomes 4.
        Integer version_league = (Integer) responseObject.get("version_logo_league");
        if (version_league != null && version_league > pref.version_logo_league
                && downloadLogos(connection_token, "leagues", null)) {
            new SharedPrefMng_V1(context).setLogoLeague(version_league);
        }
        // Without team versions the method ends here; each competition id key is a decimal string
        // parsed to int for TeamImgDbHelper, and its sprite is fetched when the server version is
        // higher, for example server 5 against stored 2.
        Hashtable<String, Integer> versions_teams = (Hashtable<String, Integer>) responseObject.get("version_logo_teams");
        if (versions_teams == null) return;
        TeamImgDbHelper teamImgDb = new TeamImgDbHelper(context);
        for (String competition_id : versions_teams.keySet()) {
            int version = versions_teams.get(competition_id);
            if (version > teamImgDb.read(Integer.parseInt(competition_id))
                    && downloadLogos(connection_token, "teams", competition_id)) {
                teamImgDb.update(Integer.parseInt(competition_id), version);
            }
        }
    }

    private boolean downloadLogos(String connection_token, String sprite, String competition_id) throws IOException {
        UrlPostParams post = new UrlPostParams();
        post.add("access_token", connection_token);
        post.add("sprite", sprite);
        if (competition_id != null) {
            post.add("competition_id", competition_id);
        }
        // While sprite is set, parseInputStream treats the reply as a logo reply; the finally
        // clears it even when downloadUrl throws, so a later reply on this task is parsed as an
        // API reply again.
        this.sprite = sprite;
        try {
            return ntk.downloadUrl(Globals.WEB_URL_HTTPS + Globals.API + "/logos", post) == NetworkToolKit.RESULT_OK;
        } finally {
            this.sprite = null;
        }
    }

    private boolean parseInputStream(InputStream in) {
        try {
            // The reply must be one JSON object; each value is consumed by exactly one handler, so
            // the reader stays aligned on the next name.
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                // In a logo reply only the logos key goes to SpriteCacheManager for the current
                // sprite name; other keys get the common handling under the tag logos.
                if (sprite != null && key.equals("logos")) {
                    new SpriteCacheManager(context, sprite).parseLogos(reader);
                } else if (sprite != null) {
                    ntk.parseInputStream_regular(key, reader, "logos");
                } else {
                    parseKey(key, reader);
                }
            }
            reader.endObject();
            // Ranks wait until the whole object is read, since the page, friends_page and bet_mode
            // keys may arrive after the lists.
            if (sprite == null) {
                setRanks("classement_list", "page");
                setRanks("classement_friends_list", "friends_page");
            }
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void parseKey(String key, JsonReader reader) throws IOException {
        switch (key) {
            case "access_token":
            case "refresh_token":
                responseObject.put(key, reader.nextString());
                break;
            case "server_time":
                // shift between the server clock and the device clock
                responseObject.put("server_time_shift", reader.nextInt() - (int) (System.currentTimeMillis() / 1000));
                break;
            case "friends_invite_opened":
            case "version_logo_league":
            case "page":
            case "friends_page":
            case "bet_mode":
                responseObject.put(key, reader.nextInt());
                break;
            case "version_logo_teams":
                // A nested object from competition id, kept as a string, to logo version, later
                // read by updateLogos.
                Hashtable<String, Integer> versions = new Hashtable<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    versions.put(reader.nextName(), reader.nextInt());
                }
                reader.endObject();
                responseObject.put(key, versions);
                break;
            case "bet_lists":
                ArrayList bet_lists = new ArrayList();
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each array element is parsed by Entity_BetList itself, which must consume
                    // exactly one value.
                    Entity_BetList betList = new Entity_BetList(null);
                    betList.parseInputStream_to_Entity(reader);
                    bet_lists.add(betList);
                }
                reader.endArray();
                responseObject.put(key, bet_lists);
                break;
            case "bet_list":
                Entity_BetList betList = new Entity_BetList(null);
                betList.parseInputStream_to_Entity(reader);
                // The user's bets are merged into the match rows before the list is stored, and
                // bet_mode is copied out for setRanks.
                mergeUserBets(betList);
                responseObject.put(key, betList);
                responseObject.put("bet_mode", betList.bet_mode);
                break;
            case "competitions_classement_lists":
                // keyed by competition id
                ArrayList classements = new ArrayList();
                reader.beginObject();
                while (reader.hasNext()) {
                    Entity_Classement classement = new Entity_Classement(null);
                    // The object key is the competition id, parsed before the entity reads its
                    // value; a non-numeric key throws and fails the whole parse.
                    classement.competition_id = Integer.parseInt(reader.nextName());
                    classement.parseInputStream_to_Entity(reader);
                    // Rankings in bet_mode 0 get their scores rescaled by 10 here, as setRanks
                    // does for user rows.
                    if (classement.bet_mode == 0) classement.rescale_score(10);
                    classements.add(classement);
                }
                reader.endObject();
                responseObject.put(key, classements);
                break;
            case "classement":
                Entity_Classement classement = new Entity_Classement(null);
                // Mode 15 (competition ranking) and the list ranking send this key in different
                // formats, so the parser is chosen by mode.
                if (mode == 15) {
                    classement.parseInputStream_to_Entity(reader);
                } else {
                    classement.parseInputStream_to_Entity_v2(reader);
                }
                if (classement.bet_mode == 0) classement.rescale_score(10);
                responseObject.put(key, classement);
                break;
            case "classement_list":
            case "classement_friends_list":
                ArrayList list = new ArrayList();
                reader.beginArray();
                while (reader.hasNext()) {
                    Entity_UserBets userBets = new Entity_UserBets(null);
                    // Rows of a competition ranking and of a list ranking also differ in format,
                    // chosen by mode as for classement.
                    if (mode == 15) {
                        userBets.parseInputStream_to_Entity_Competition_Classement(reader);
                    } else {
                        userBets.parseInputStream_to_Entity(reader, 1);
                    }
                    list.add(userBets);
                }
                reader.endArray();
                responseObject.put(key, list);
                break;
            default:
                // Unlisted keys go to the shared handler, which sets the user and version globals
                // or skips the value.
                ntk.parseInputStream_regular(key, reader, "MyNetworkManager");
        }
    }

    /**
     * The user's own bet of each match, as ScorePickerFragment and ViewBetMatchInfo read it.
     */
    private void mergeUserBets(Entity_BetList betList) {
        // Without matches, user bets or their match table nothing is merged.
        if (betList.bet_match == null || betList.user_bets == null || betList.user_bets.matchs == null) return;
        String[][] keys = {{"my_res1", "res1"}, {"my_res2", "res2"}, {"my_res1_n2", "res1_n2"}, {"my_score", "score"}};
        for (Object match : betList.bet_match) {
            // The user's bet for a match is looked up by the match's id_bet_match; a match with no
            // bet keeps its fields as they are.
            Hashtable bet = (Hashtable) betList.user_bets.matchs.get(((Hashtable) match).get("id_bet_match"));
            if (bet == null) continue;
            for (String[] key : keys) {
                // Only keys present in the bet are copied, under the my_ names, so a bet holding
                // just res1 sets my_res1 alone.
                if (bet.containsKey(key[1])) ((Hashtable) match).put(key[0], bet.get(key[1]));
            }
        }
    }

    /**
     * A ranking list is one page: its rows get their page and position. In bet_mode 0 the scores
     * are divided by 10, as Entity_BetList does.
     */
    private void setRanks(String key, String pageKey) {
        ArrayList list = (ArrayList) responseObject.get(key);
        if (list == null) return;
        // A reply without the page key counts as page 1.
        int page = responseObject.containsKey(pageKey) ? (int) responseObject.get(pageKey) : 1;
        // Rescaling applies only when bet_mode is present and equal to 0; a missing bet_mode
        // leaves scores untouched.
        boolean rescale = Integer.valueOf(0).equals(responseObject.get("bet_mode"));
        for (int i = 0; i < list.size(); i++) {
            Entity_UserBets userBets = (Entity_UserBets) list.get(i);
            userBets.page = page;
            // Positions continue across pages: on page 1 row i gets i + 1, and the first row of
            // page 2 gets CLASSEMENT_PAGE_SIZE + 1.
            userBets.pos = (page - 1) * Globals.CLASSEMENT_PAGE_SIZE + i + 1;
            // Rows carrying matches rescale through the entity; other rows only have their total
            // score divided.
            if (rescale && userBets.matchs != null) {
                userBets.rescale_score(10);
            } else if (rescale) {
                userBets.score = userBets.score / 10;
            }
        }
    }
}
