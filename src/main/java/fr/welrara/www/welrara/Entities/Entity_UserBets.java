/*
 * Holds one user's bets on a bet list: identity, score, ranking position and page, and a table of
 * per-match bets keyed by id_bet_match. parseInputStream_to_Entity reads a full bet-list entry and
 * divides every score by score_div. parseInputStream_to_Entity_Competition_Classement reads only a
 * score and the user for a competition ranking. In both, a nickname that is not empty replaces
 * username. The object travels through a Parcel with matchs written as a Serializable, and
 * Entity_BetList calls rescale_score after parsing when bet_mode is 0.
 */
package fr.welrara.www.welrara.Entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.util.Hashtable;

public class Entity_UserBets implements Parcelable {
    public int id_user;
    public String username;
    public int pos=0; //position dans le classement
    public int page=0; //page dans le classement
    public int score;
    public int id_bet_list;
    /**
     * Maps the id_bet_match string to a Hashtable of that bet's fields: res1, res2 and res1_n2 as
     * Strings, score as an Integer; null until a bets array is parsed.
     */
    public Hashtable matchs;
    public String nickname;


    /**
     * score_div divides each integer score as it is read: 1 leaves scores unchanged, and 0 throws
     * ArithmeticException at the first score.
     */
    public void parseInputStream_to_Entity(JsonReader reader, int score_div) throws IOException {
        String name;

        reader.beginObject();
        while (reader.hasNext()) {
            name = reader.nextName();
            switch (name) {
                case "id_bet_list":
                    id_bet_list = reader.nextInt();
                    break;
                case "score":
                    score = reader.nextInt() / score_div;
                    break;
                case "bets":
                    // A new table is made for each bets array; rows without id_bet_match,
                    // including the empty row returned for an array element, are dropped, and a
                    // repeated id keeps the later row.
                    matchs = new Hashtable();

                    reader.beginArray();
                    while (reader.hasNext()) {
                        Hashtable row = parseInputStream_match(reader, score_div);
                        if (row.containsKey("id_bet_match"))
                            matchs.put(row.get("id_bet_match"), row);
                    }
                    reader.endArray();
                    break;


                case "user":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        switch (name) {
                            case "id":
                                id_user = reader.nextInt();
                                break;
                            // If username comes after a non-empty nickname, it overwrites it, so
                            // the nickname takes effect only when it is read after username or
                            // username is absent.
                            case "username":
                                this.username = reader.nextString();
                                break;
                            case "nickname":
                                this.nickname = reader.nextString();
                                if (!nickname.equals("") )  //le nickname, s'il existe, remplace le username
                                    this.username = nickname;
                                break;
                            default:
                                Log.d("mydebug", "parseInputStream_to_Entity : "+name +" : "+reader.peek().toString());
                                reader.skipValue();
                                break;
                        }
                    }

                    reader.endObject();
                    break;
                default:
                    Log.d("mydebug", "parseInputStream_to_Entity : "+name +" : "+reader.peek().toString());
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
    }

    /**
     * An array element is consumed and yields an empty Hashtable, which the caller then discards
     * because it has no id_bet_match.
     */
    private Hashtable parseInputStream_match(JsonReader reader, int score_div) throws IOException{
        Hashtable match = new Hashtable();
        String name;

        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.skipValue();
            }
            reader.endArray();
        }
        else
        {
            reader.beginObject();
            while (reader.hasNext()) {
                name = reader.nextName();
                switch (name) {
                    case "id_bet_match":
                        // Read with nextString, which also returns the text of a JSON number, so
                        // the key is a String in both cases and matches the id string
                        // Entity_BetList stores.
                        match.put("id_bet_match", reader.nextString());
                        break;
                    case "res1":
                        match.put("res1", reader.nextString());
                        break;
                    case "res2":
                        match.put("res2", reader.nextString());
                        break;
                    case "res1_n2":
                        match.put("res1_n2", reader.nextString());
                        break;
                    case "score":
                        // Divided at parse time by the same divisor as the list score; 37 with
                        // score_div 10 gives 3.
                        match.put("score", reader.nextInt() / score_div );
                        break;
                    default:
                        Log.d("mydebug", "parseInputStream_match : "+name +" : "+reader.peek().toString());
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();
        }

        return match;
    }

    /**
     * Reads the score undivided and the user object; any other key is logged and skipped, so
     * matchs stays null after this parse.
     */
    public void parseInputStream_to_Entity_Competition_Classement(JsonReader reader) throws IOException {
        String name;

        reader.beginObject();
        while (reader.hasNext()) {
            name = reader.nextName();
            switch (name) {
                case "score":
                    score = reader.nextInt();
                    break;
                case "user":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        switch (name) {
                            case "id":
                                id_user = reader.nextInt();
                                break;
                            case "username":
                                this.username = reader.nextString();
                                break;
                            case "nickname":
                                this.nickname = reader.nextString();
                                if (!nickname.equals("") )  //le nickname, s'il existe, remplace le username
                                    this.username = nickname;
                                break;
                            default:
                                Log.d("mydebug", "parseInputStream_to_Entity : "+name +" : "+reader.peek().toString());
                                reader.skipValue();
                                break;
                        }
                    }

                    reader.endObject();
                    break;
                default:
                    Log.d("mydebug", "parseInputStream_to_Entity_Competition_Classement : "+name +" : "+reader.peek().toString());
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
    }

    /**
     * Reads in the order writeToParcel writes: score, pos, page, id_bet_list, id_user, username,
     * score again, then matchs; nickname is not in the parcelled form.
     */
    public Entity_UserBets(Parcel in) {
        if (in != null) {
            score = in.readInt();
            pos = in.readInt();
            page = in.readInt();
            id_bet_list = in.readInt();
            id_user = in.readInt();
            username = in.readString();
            score = in.readInt();
            // The Hashtable comes back through Java serialization, so its rows must hold
            // Serializable values such as the Strings and Integers the parser puts in.
            matchs = (Hashtable) in.readSerializable();

        }
    }
    public static final Parcelable.Creator<Entity_UserBets> CREATOR = new Parcelable.Creator<Entity_UserBets>() {
        @Override
        public Entity_UserBets createFromParcel(Parcel in) {
            return new Entity_UserBets(in);
        }

        @Override
        public Entity_UserBets[] newArray(int size) {
            return new Entity_UserBets[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must mirror the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(score);
        out.writeInt(pos);
        out.writeInt(page);
        out.writeInt(id_bet_list);
        out.writeInt(id_user);
        out.writeString(username);
        out.writeInt(score);
        out.writeSerializable(matchs);
    }

    /**
     * Divides the list score, then each bet's score entry in place. Each row must hold a score and
     * matchs must not be null, because the cast unboxes the value. Example with score_div 10: 125
     * becomes 12, and a bet score of 30 becomes 3.
     */
    public void rescale_score(int score_div)
    {
        score = score / score_div;
        // Writing into each row's own Hashtable leaves the key set of matchs untouched, so it can
        // be iterated while updating.
        for (Object key : matchs.keySet())
        {
            ((Hashtable) matchs.get(key)).put("score", (int) ((Hashtable) matchs.get(key)).get("score") / 10 ) ;
        }
    }

}
