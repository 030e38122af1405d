/*
 * Runs friend requests off the main thread: searching by pattern, managing a friendship and
 * fetching the friends list. execute passes its parameters to the toolkit's startNetworkAccess.
 * The toolkit's requestQuery and parseInputStream_hook are overridden here to pick the matching
 * execute_API_ and parseInputStream__API_ pair by the toolkit's mode. Each execute_ method posts
 * the stored connection token and an action number to one endpoint. Each parse method reads the
 * JSON reply, passes keys it does not handle to the toolkit's regular parser, and reports through
 * an abstract callback.
 */
package fr.welrara.www.welrara.NetWork;

import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import fr.welrara.www.welrara.UrlPostParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Subclasses get results through onSearchFriend, onManageFriendResult and onGetFriends, which the
 * parse step calls once the whole response object has been read (the search and the friends list
 * also when the reply is cut short).
 */
public abstract class FriendsNetworkManager extends AsyncTask<Object, Void, Integer> {
    /**
     * Numbers sent in the "action" post field; the MODE_ constants below reuse them, so a toolkit
     * mode and the request it sends share one number.
     */
    public static final int POST_ACTION_SEARCH_FRIENDS = 10;
    public static final int POST_ACTION_MANAGE_FRIENDS = 11;
    public static final int POST_ACTION_GET_FRIENDS = 12;

    public static final String STATE_ASK = "0";
    public static final String STATE_ACCEPTED = "10";
    public static final String STATE_REFUSED = "-10";

    public static final int MODE_SEARCH_FRIENDS = POST_ACTION_SEARCH_FRIENDS;
    public static final int MODE_MANAGE_FRIENDS = POST_ACTION_MANAGE_FRIENDS;
    public static final int MODE_GET_FRIENDS = POST_ACTION_GET_FRIENDS;

    protected Context context;
    /**
     * Does the HTTP work and calls back into the dispatch methods below; it is built and given its
     * trust manager once, in the constructor.
     */
    NetworkToolKit ntk;

    /**
     * Replaced by a new empty table at the start of each parse method, so values from an earlier
     * reply do not carry over.
     */
    public Hashtable responseObject;

    public FriendsNetworkManager(Context _context) {
        context = _context;

        // Dispatches on the toolkit's mode. An unknown mode makes requestQuery return
        // RESULT_FAILED and the parse hook return false.
        ntk = new NetworkToolKit(context) {

            @Override
            protected Integer requestQuery(Hashtable<String, String> options) {
                int result = NetworkToolKit.RESULT_FAILED;
                switch (mode) {
                    case MODE_SEARCH_FRIENDS:
                        result = execute_API_SearchFriend(options);
                        break;

                    case MODE_MANAGE_FRIENDS:
                        result = execute_API_ManageFriend(options);
                        break;

                    case MODE_GET_FRIENDS:
                        result = execute_API_GetFriends(options);
                        break;
                }
                return result;
            }

            @Override
            protected boolean parseInputStream_hook(final InputStream in) {
                // Stays true for the three known modes even when the parse method hit an
                // IOException, since those only print it.
                Boolean result = true;
                switch (mode) {
                    case MODE_SEARCH_FRIENDS:
                        parseInputStream__API_SearchFriend(in);
                        break;

                    case MODE_MANAGE_FRIENDS:
                        parseInputStream__API_ManageFriend(in);
                        break;

                    case MODE_GET_FRIENDS:
                        parseInputStream__API_GetFriends(in);
                        break;

                    default:
                        result = false;
                }
                return result;
            }
        };
        ntk.initTrustManager();
    }

    /**
     * Results reach subclasses only through the abstract callbacks; onPostExecute receives null.
     */
    protected Integer doInBackground(Object... params) {
        ntk.startNetworkAccess(params);

        return null;
    }


    private int execute_API_SearchFriend(Hashtable options) {
        // Stays RESULT_FAILED when downloadUrl throws, because the IOException is only printed.
        int result = NetworkToolKit.RESULT_FAILED;

        // The token is read from the "GLOBAL" preferences; an absent token is sent as an empty
        // string.
        String connection_token = context.getSharedPreferences("GLOBAL", context.MODE_PRIVATE).getString("CONNECTION_TOKEN", "");
        UrlPostParams post = new UrlPostParams();
        post.add("access_token", connection_token);
        post.add("action", Integer.toString(POST_ACTION_SEARCH_FRIENDS));
        // options is expected to hold "pattern" as a String.
        post.add("pattern", (String) options.get("pattern"));

        try {
            Log.d("mydebug", "url : https://www.wager-app.example/api/betlists");

            result = ntk.downloadUrl("https://www.wager-app.example/xapi/betlists", post);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected void parseInputStream__API_SearchFriend(final InputStream in) {
        responseObject = new Hashtable();
        // One table per user, in the order of the users_found array.
        ArrayList<Hashtable> users_found = new ArrayList();

        try {
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                    case "users_found":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            users_found.add(parseFriend(reader));
                        }
                        reader.endArray();
                        break;

                    default:
                        // Keys other than users_found go to the toolkit's regular parser, labelled
                        // with this method's name.
                        ntk.parseInputStream_regular(key, reader, "parseInputStream__API_SearchFriend");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A reply cut short still ends the search, with the users read so far.
        onSearchFriend(users_found);
    }

    private int execute_API_ManageFriend(Hashtable options) {
        int result = NetworkToolKit.RESULT_FAILED;

        String connection_token = context.getSharedPreferences("GLOBAL", context.MODE_PRIVATE).getString("CONNECTION_TOKEN", "");
        UrlPostParams post = new UrlPostParams();
        post.add("access_token", connection_token);
        post.add("action", Integer.toString(POST_ACTION_MANAGE_FRIENDS));
        // friend_action is always posted; user_id and friend_id only when present, the latter
        // under the post name "id".
        post.add("friend_action", (String) options.get("friend_action"));
        if (options.containsKey("user_id")) {
            post.add("user_id", (String) options.get("user_id"));
        }
        if (options.containsKey("friend_id")) {
            post.add("id", (String) options.get("friend_id"));
        }

        try {
            Log.d("mydebug", "url : https://www.wager-app.example/api/betlists");

            result = ntk.downloadUrl("https://www.wager-app.example/xapi/betlists", post);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected void parseInputStream__API_ManageFriend(final InputStream in) {
        responseObject = new Hashtable();

        try {
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // Every key is handed to the toolkit's regular parser; no field of the reply is read
            // here.
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                    default:
                        ntk.parseInputStream_regular(key, reader, "parseInputStream__API_GetFriends");
                }
            }
            // Reached only when the object was read without an IOException, and it reports a fixed
            // 0 rather than a value from the reply.
            onManageFriendResult(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int execute_API_GetFriends(Hashtable options) {
        int result = NetworkToolKit.RESULT_FAILED;

        String connection_token = context.getSharedPreferences("GLOBAL", context.MODE_PRIVATE).getString("CONNECTION_TOKEN", "");
        UrlPostParams post = new UrlPostParams();
        post.add("access_token", connection_token);
        post.add("action", Integer.toString(POST_ACTION_GET_FRIENDS));

        try {
            Log.d("mydebug", "url : https://www.wager-app.example/api/betlists");

            result = ntk.downloadUrl("https://www.wager-app.example/xapi/betlists", post);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected void parseInputStream__API_GetFriends(final InputStream in) {
        responseObject = new Hashtable();
        // One flat list for all three groups, in the order the groups appear in the reply, each
        // entry tagged with "mode" (1 for friends, 0 for invite_received, 2 for invite_ongoing)
        // and "first".
        ArrayList<Hashtable> friends = new ArrayList();

        try {
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                Hashtable friend;
                int first;

                String key = reader.nextName();
                switch (key) {
                    case "friends":
                        reader.beginArray();
                        // first is 1 only for the opening entry of each group: friends [a, b]
                        // followed by invite_received [c] yields a(mode 1, first 1), b(1, 0), c(0,
                        // 1).
                        first = 1;
                        while (reader.hasNext()) {
                            friend = parseFriend(reader);
                            friend.put("mode", 1);
                            friend.put("first", first);
                            friends.add(friend);
                            first = 0;
                        }
                        reader.endArray();
                        break;

                    case "invite_received":
                        reader.beginArray();
                        first = 1;
                        while (reader.hasNext()) {
                            friend = parseFriend(reader);
                            friend.put("mode", 0);
                            friend.put("first", first);
                            friends.add(friend);
                            first = 0;
                        }
                        reader.endArray();
                        break;

                    case "invite_ongoing":
                        reader.beginArray();
                        first = 1;
                        while (reader.hasNext()) {
                            friend = parseFriend(reader);
                            friend.put("mode", 2);
                            friend.put("first", first);
                            friends.add(friend);
                            first = 0;
                        }
                        reader.endArray();
                        break;

                    default:
                        ntk.parseInputStream_regular(key, reader, "parseInputStream__API_GetFriends");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        onGetFriends(friends);
    }


    /**
     * Reads one user object at the reader's position and returns a table with "id" (an Integer, 0
     * if absent) and "name"; on IOException the table may be empty and the reader is left partly
     * consumed.
     */
    protected Hashtable parseFriend(JsonReader reader) {
        Hashtable friend = new Hashtable();
        try {
            int id = 0;
            String username = "";
            String nickname = "";
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                    case "id":
                        id = reader.nextInt();
                        break;

                    case "username":
                        username = reader.nextString();
                        break;

                    case "nickname":
                        nickname = reader.nextString();
                        break;

                    default:
                        Log.d("mydebug", "parseFriend : " + key + " : " + reader.peek().toString());
                        // Unknown fields are logged with their token type and skipped, keeping the
                        // reader on the next key.
                        reader.skipValue();
                }
            }
            reader.endObject();
            // Falls back to username when nickname is absent or empty, so username "abc" with no
            // nickname gives name "abc"; with both missing the name is "".
            if (nickname.equals("")) {
                nickname = username;
            }
            friend.put("id", id);
            friend.put("name", nickname);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return friend;

    }

    /**
     * Receives the found users as parseFriend tables with "id" and "name".
     */
    protected abstract Integer onSearchFriend(ArrayList users_found);

    protected abstract Integer onManageFriendResult(Integer result);

    /**
     * Receives the merged list, with "mode" and "first" added to each friend table.
     */
    protected abstract Integer onGetFriends(ArrayList friends);


}
