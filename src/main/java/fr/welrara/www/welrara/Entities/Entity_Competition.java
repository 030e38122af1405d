/*
 * Describes one competition (id, name, sport, league and bet mode), read from a JSON object and
 * passed through a Parcel. Entity_BetList parses it inside a bet list and exposes its name and
 * id_sport through null-checking getters.
 */
package fr.welrara.www.welrara.Entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;

public class Entity_Competition implements Parcelable {

    public int id;
    public String name;
    public int bet_mode;
    public int id_sport;
    public int id_league;



    //parse un fichier json en entrée
    public void parseInputStream_to_Entity(JsonReader reader) throws IOException{
        String name;

        // The reader must be at the start of the object; config_score_exact is skipped without a
        // log entry, and any other unknown key is logged first.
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
                case "id_sport":
                    id_sport = reader.nextInt();
                    break;
                case "id_league":
                    id_league = reader.nextInt();
                    break;
                case "bet_mode":
                    bet_mode = reader.nextInt();
                    break;
                case "config_score_exact":
                    reader.skipValue();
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
     * Reads id, name, id_sport and id_league in writeToParcel's order; bet_mode is not in the
     * parcelled form, so the copy has it at 0.
     */
    public Entity_Competition (Parcel in) {
        if (in != null) {
            id = in.readInt();
            name = in.readString();
            id_sport = in.readInt();
            id_league = in.readInt();
        }
    }
    public static final Parcelable.Creator<Entity_Competition> CREATOR = new Parcelable.Creator<Entity_Competition>() {
        @Override
        public Entity_Competition createFromParcel(Parcel in) {
            return new Entity_Competition(in);
        }

        @Override
        public Entity_Competition[] newArray(int size) {
            return new Entity_Competition[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeInt(id_sport);
        out.writeInt(id_league);

    }
}
