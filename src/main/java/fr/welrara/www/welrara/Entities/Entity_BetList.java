/*
 * Holds one bet list read from a JSON object: its state, its close and validation times as Unix
 * seconds, its matches as Hashtables, the user's bets, the competition and integer tags.
 * parseInputStream_to_Entity fills the fields in one pass. It hands nested objects to
 * Entity_Competition and Entity_UserBets and each match to parseInputStream_match, then rescales
 * the user's scores once the whole object is read. writeToParcel and the Parcel constructor move a
 * subset of the fields and must keep the same order. getClockState, isClosed and
 * getTimeLeftToClose compare a current time in seconds, given by the caller, with close_time.
 */
package fr.welrara.www.welrara.Entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class Entity_BetList implements Parcelable {

    /**
     * Filled with one Hashtable per match by parseInputStream_to_Entity; it stays null when the
     * JSON has no bet_match key.
     */
    public ArrayList bet_match;
    public Entity_Competition competition;
    /**
     * Replaced for each element of the JSON user_bets array, so the last element is the one kept;
     * null when the key is absent.
     */
    public Entity_UserBets user_bets;

    public int id = 0;
    public String name = "";
    public int etat = 0; //1 => cloturée, sinon bet_list ouverte
    public int close_time = 0; //heure de cloture
    /**
     * Unix time in seconds, set by set_ValidationTime; it keeps its previous value if the string
     * fails to parse.
     */
    public int validation_time = 0;
    public int myscore;
    public int user_completed_state = 0; //1 si tous les paris de la liste utilisateur ont été enregistré
    public int bet_special_mode = 0;
    public int bet_mode = 0;
    /**
     * 172800 s is 2 × 86400, i.e. two days; getClockState returns CLOCK_WARNING once close_time -
     * cur_time falls to this value or below.
     */
    public static final int WARNING_TIME  = 172800; //en secondes
    public int          poids = 0;
    /**
     * Integer-valued tags stored as decimal strings and keyed by tag name; readTag skips every
     * other value type.
     */
    public HashMap<String, String> tags = new HashMap<>();


    public static final int CLOCK_CLOSED = 1; //le timer de bets est à cloture, terminé,
    public static final int CLOCK_ENDED = 0; //paris validés
    public static final int CLOCK_OPEN = 2; //le timer de bets est ouvert
    public static final int CLOCK_WARNING = 3; //le timer de bets est ouvert, mais valable <= 2jours
    public static final int CLOCK_OK = 4; //le timer de bets est ouvert, les paris de l'utilisateur sont pris en compte


    //converts a yyyy-MM-dd'T'HH:mm:ssZ date to unix timestamp
    public void set_ClostTime(String _time)
    {
        // The Z in the pattern expects a numeric offset such as +0000; on a ParseException the
        // stack trace is printed and close_time is left unchanged. Example:
        // 1970-01-01T00:01:40+0000 parses to 100000 ms, which becomes 100.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            Date date = formatter.parse(_time);
            // Dividing the milliseconds by 1000 gives seconds, the same unit as the cur_time
            // passed to isClosed, getClockState and getTimeLeftToClose.
            close_time = (int)(date.getTime() / 1000L);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void set_ValidationTime(String _time)
    {
        // Same parsing as set_ClostTime, but the result goes into validation_time.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            Date date = formatter.parse(_time);
            validation_time = (int)(date.getTime() / 1000L);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts as closed when etat is 1 or when the caller's time has reached close_time; while
     * close_time is still 0, any non-negative cur_time counts as closed.
     */
    public boolean isClosed(int cur_time)
    {
        boolean res = false;

        if (etat == 1 || cur_time >= close_time)
            res = true;

        return res;
    }

    /**
     * Reads etat alone, unlike isClosed, so a list that is past close_time but not yet at etat 1
     * is closed but not ended.
     */
    public boolean isEnded()
    {
        boolean res = false;

        if (etat == 1)
            res = true;

        return res;
    }

    //parse un fichier json en entrée
    public void parseInputStream_to_Entity(JsonReader reader) throws IOException{
        String name;


        // The reader must sit at the start of the bet list object; the whole object is consumed
        // through its closing brace.
        reader.beginObject();
        while (reader.hasNext()) {
            name = reader.nextName();
            switch (name) {
                case "id":
                    id = reader.nextInt();
                    break;
                case "name":
                    this.name = reader.nextString();
                    break;
                case "etat":
                    etat = reader.nextInt();
                    break;
                case "bet_mode":
                    bet_mode = reader.nextInt();
                    break;
                case "close_time":
                    // close_time arrives as a date string, not a number, and is converted to Unix
                    // seconds.
                    set_ClostTime(reader.nextString());
                    break;
                case "validation_time":
                    set_ValidationTime(reader.nextString());
                    break;
                case "user_completed_state":
                    user_completed_state = reader.nextInt();
                    break;
                case "bet_special_mode":
                    bet_special_mode = reader.nextInt();
                    break;
                case "poids":
                    poids = reader.nextInt();
                    break;
                case "bet_match":
                    // A new list is made each time the key appears; an element that is an array
                    // instead of an object still adds an empty Hashtable.
                    bet_match = new ArrayList();

                    reader.beginArray();
                    while (reader.hasNext()) {
                        bet_match.add(parseInputStream_match(reader));
                    }
                    reader.endArray();
                    break;
                case "user_bets":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // score_div 1 keeps the raw scores here; any division happens after the
                        // loop, once bet_mode is known.
                        user_bets = new Entity_UserBets(null);
                        user_bets.parseInputStream_to_Entity(reader, 1);
                    }
                    reader.endArray();
                    break;
                case "competition":
                    // A null Parcel gives an object with default fields, which the JSON then
                    // fills.
                    competition = new Entity_Competition(null);
                    competition.parseInputStream_to_Entity(reader);
                    break;

                case "tags":
                    // Reset before reading so tags from an earlier parse do not remain.
                    tags = new HashMap<>();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        readTag(reader);
                    }
                    reader.endObject();
                    break;
                default:
                    // Unknown keys are logged with their token type and then skipped, so extra
                    // fields from the server do not stop the parse.
                    Log.d("mydebug", "parseInputStream_to_Entity Entity_BetList : "+name +" : "+reader.peek().toString());
                    reader.skipValue();
                    break;
            }
        }

        //en bet_mode 0, les scores de l'utilisateur sont divisés par 10
        if (user_bets != null && bet_mode == 0) {
            user_bets.rescale_score(10);
        }


        reader.endObject();
    }

    /**
     * Reads one match. If the element is an array (for example []), its contents are consumed and
     * an empty Hashtable is returned.
     */
    private Hashtable parseInputStream_match(JsonReader reader) throws IOException{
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
                    case "id":
                        // The id is stored as a decimal string under id_bet_match, the same key
                        // and type that Entity_UserBets uses for its matchs table, so a match can
                        // be looked up there by this value.
                        match.put("id_bet_match", Integer.toString(reader.nextInt()));
                        break;
                    case "etat":
                        // The values have mixed types: etat, counts, scores and team ids are
                        // Integers, names and start_time are Strings, and validated is a Boolean,
                        // so readers of the Hashtable must cast each one accordingly.
                        match.put("etat", reader.nextInt());
                        break;
                    case "start_time":
                        match.put("start_time", reader.nextString());
                        break;
                    case "name1":
                        match.put("name1", reader.nextString());
                        break;
                    case "name2":
                        match.put("name2", reader.nextString());
                        break;
                    case "nb_res1":
                        match.put("nb_res1", reader.nextInt());
                        break;
                    case "nb_res_n":
                        match.put("nb_res_n", reader.nextInt());
                        break;
                    case "nb_res2":
                        match.put("nb_res2", reader.nextInt());
                        break;
                    case "score1":
                        match.put("score1", reader.nextInt());
                        break;
                    case "score2":
                        match.put("score2", reader.nextInt());
                        break;
                    case "idEquipe1":
                        // The JSON keys idEquipe1 and idEquipe2 are stored as id_team1 and
                        // id_team2.
                        match.put("id_team1", reader.nextInt());
                        break;
                    case "idEquipe2":
                        match.put("id_team2", reader.nextInt());
                        break;
                    case "validated":
                        match.put("validated", reader.nextBoolean());
                        break;

                    case "id_bet_list":
                        reader.skipValue();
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a null Parcel leaves every
     * field at its default.
     */
    public Entity_BetList(Parcel in) {
        if (in != null) {
            id = in.readInt();
            name = in.readString();
            etat = in.readInt();
            close_time = in.readInt();
            validation_time = in.readInt();
            user_completed_state = in.readInt();
            bet_mode = in.readInt();
            competition = in.readParcelable(Entity_Competition.class.getClassLoader());
            user_bets = in.readParcelable(Entity_UserBets.class.getClassLoader());
            tags = new HashMap<>();
            // The tag count comes before the key/value pairs; a count of 0 leaves tags empty.
            int N = in.readInt();
            if (N > 0)
                for (int i = 0 ; i < N ; i++)
                {
                    String key = in.readString();
                    String val = in.readString();
                    tags.put(key, val);
                }


        }
    }
    public static final Parcelable.Creator<Entity_BetList> CREATOR = new Parcelable.Creator<Entity_BetList>() {
        @Override
        public Entity_BetList createFromParcel(Parcel in) {
            return new Entity_BetList(in);
        }

        @Override
        public Entity_BetList[] newArray(int size) {
            return new Entity_BetList[size];
        }
    };



    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeInt(etat);
        out.writeInt(close_time);
        out.writeInt(validation_time);
        out.writeInt(user_completed_state);
        out.writeInt(bet_mode);
        // Nested objects are written by their own writeToParcel and read back with their class
        // loaders in the constructor; Parcel.writeParcelable also accepts null.
        out.writeParcelable(competition, 0);
        out.writeParcelable(user_bets, 0);
        // The count is written first, then each key and value pair in the map's iteration order,
        // which the constructor reads back pair by pair.
        int N = tags.size();
        out.writeInt(N);
        if (N > 0)
            for (Map.Entry<String, String> e : tags.entrySet())
            {
                out.writeString(e.getKey());
                out.writeString(e.getValue());
            }

    }

    /**
     * Checks in priority order: ended beats closed, closed beats a completed user list, and only
     * after that is the remaining time compared with WARNING_TIME. Example with close_time
     * 1000000: cur_time 900000 leaves 100000 s ≤ 172800, giving CLOCK_WARNING unless
     * user_completed_state is 1; cur_time 800000 leaves 200000 s, giving CLOCK_OPEN.
     */
    public int getClockState(int cur_time)
    {
        // Every branch below overwrites this starting value.
        int res = CLOCK_CLOSED;

        if (etat == 1)
            res = CLOCK_ENDED;
        else if (cur_time >= close_time)
            res = CLOCK_CLOSED;
        else if (user_completed_state == 1)
            res = CLOCK_OK;
        else if ((close_time - cur_time) > WARNING_TIME)
            res = CLOCK_OPEN;
        else //<= 2 jours, je préviens
            res = CLOCK_WARNING;

        return res;
    }

    /**
     * Picks the largest unit that the remaining time strictly exceeds and truncates to it.
     * Examples: 90000 s gives 1j, 7200 s gives 2h, exactly 3600 s gives 60m, and -90 s after
     * closing gives -1m.
     */
    public String getTimeLeftToClose(int cur_time)
    {
        String res;
        int time = close_time - cur_time;

        //jours
        if (time > 86400)
        {
            res = Integer.toString(time / 86400) +"j";

        }
        //heures
        else if (time > 3600)
            res = Integer.toString(time / 3600) +"h";
        else
        //minutes
            res = Integer.toString(time / 60) +"m";

        return res;
    }

    /**
     * Returns "" rather than null when the competition or its name is missing.
     */
    public String getCompetitionName()
    {
        String res;

        if (competition == null)
            res = "";
        else if (competition.name == null)
            res = "";
        else
            res = competition.name;

        return res;
    }

    /**
     * Returns 0 when no competition has been parsed or unparcelled.
     */
    public int getCompetitionIdSport()
    {
        int res;

        if (competition == null)
            res = 0;
        else
            res = competition.id_sport;

        return res;
    }


    //Attention, seuls les tags ENTIER => ENTIER sont gardés
    private void readTag(JsonReader reader) throws IOException {

        // Reads one name/value pair; a NUMBER is stored as the decimal string of nextInt, which is
        // why tags maps String to String.
        String name = reader.nextName();
        switch (reader.peek())
        {
            case NUMBER:
                this.tags.put(name, Integer.toString(reader.nextInt()));
                break;
            default:
                reader.skipValue();
        }
    }


}
