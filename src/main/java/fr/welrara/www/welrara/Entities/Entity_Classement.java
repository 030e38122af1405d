/*
 * Holds a user's ranking in a competition: how many users there are, the user's position and
 * score, and friend-ranking figures. Two JSON parsers read two response shapes. Both read
 * nb_users, my_pos, my_score and bet_mode; the first also fills friends_position and
 * friends_number, while the v2 fills friends_nb_users and friends_my_pos. competition_id is not
 * read by either parser but is carried through the Parcel. The Parcel constructor and
 * writeToParcel move all nine ints in the same order.
 */
package fr.welrara.www.welrara.Entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;

public class Entity_Classement implements Parcelable {

    public int nb_users = 0;
    public int my_pos;
    public int my_score;
    public int competition_id;
    public int bet_mode;

    /**
     * The four friends_ fields start at 0, and each parser fills only its own pair.
     */
    public int friends_position = 0;
    public int friends_number = 0;
    public int friends_nb_users = 0;
    public int friends_my_pos = 0;



    //parse un fichier json en entrée
    public void parseInputStream_to_Entity(JsonReader reader) throws IOException{
        String name;

        // The reader must be at the start of the ranking object; it is consumed through its end.
        reader.beginObject();
        while (reader.hasNext()) {
            name = reader.nextName();
            switch (name) {
                case "nb_users":
                    nb_users = reader.nextInt();
                    break;
                case "my_pos":
                    my_pos = reader.nextInt();
                    break;
                case "my_score":
                    my_score = reader.nextInt();
                    break;
                case "bet_mode":
                    bet_mode = reader.nextInt();
                    break;
                case "friends_position":
                    friends_position = reader.nextInt();
                    break;
                case "friends_number":
                    friends_number = reader.nextInt();
                    break;
                default:
                    // Keys of the v2 shape, such as friends_nb_users and friends_my_pos, land here
                    // and are logged and skipped.
                    Log.d("mydebug", "parseInputStream_to_Entity Entity_Classement : "+name +" : "+reader.peek().toString());
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
    }

    //parse un fichier json en entrée
    public void parseInputStream_to_Entity_v2(JsonReader reader) throws IOException{
        String name;

        reader.beginObject();
        while (reader.hasNext()) {
            name = reader.nextName();
            switch (name) {
                case "nb_users":
                    nb_users = reader.nextInt();
                    break;
                case "my_pos":
                    my_pos = reader.nextInt();
                    break;
                case "my_score":
                    my_score = reader.nextInt();
                    break;
                case "friends_nb_users":
                    friends_nb_users = reader.nextInt();
                    break;
                case "friends_my_pos":
                    friends_my_pos = reader.nextInt();
                    break;
                case "bet_mode":
                    bet_mode = reader.nextInt();
                    break;
                default:
                    // friends_position and friends_number land here in this version, so they keep
                    // their previous values.
                    Log.d("mydebug", "parseInputStream_to_Entity Entity_Classement_v2 : "+name +" : "+reader.peek().toString());
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
    }

    /**
     * Reads the nine ints in writeToParcel's order; a null Parcel leaves the defaults, with
     * nb_users and the friends_ fields at 0.
     */
    public Entity_Classement (Parcel in) {
        if (in != null) {
            nb_users = in.readInt();
            my_pos = in.readInt();
            my_score = in.readInt();
            competition_id = in.readInt();
            bet_mode = in.readInt();
            friends_position = in.readInt();
            friends_number = in.readInt();
            friends_nb_users = in.readInt();
            friends_my_pos = in.readInt();
        }
    }
    public static final Parcelable.Creator<Entity_Classement> CREATOR = new Parcelable.Creator<Entity_Classement>() {
        @Override
        public Entity_Classement createFromParcel(Parcel in) {
            return new Entity_Classement(in);
        }

        @Override
        public Entity_Classement[] newArray(int size) {
            return new Entity_Classement[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(nb_users);
        out.writeInt(my_pos);
        out.writeInt(my_score);
        out.writeInt(competition_id);
        out.writeInt(bet_mode);
        out.writeInt(friends_position);
        out.writeInt(friends_number);
        out.writeInt(friends_nb_users);
        out.writeInt(friends_my_pos);
    }

    /**
     * Integer division truncates: a my_score of 57 with value 10 becomes 5, and a value of 0
     * throws ArithmeticException.
     */
    public void rescale_score(int value)
    {
        my_score = my_score / value;

    }
}
