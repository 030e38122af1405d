/*
 * Stores and loads images as files in app-private storage, each named from the sprite name, an
 * image id and a .png suffix. parseLogos reads a JSON object that maps ids to Base64 strings,
 * decodes each one and writes it to its own file. getLogo later builds the same name for an id and
 * decodes that file into a Bitmap.
 */
package fr.welrara.www.welrara;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SpriteCacheManager {

    private Context context;
    private String spriteName;

    public SpriteCacheManager(Context context, String spriteName) {
        this.context = context;
        this.spriteName = spriteName;
    }

    public void parseLogos(JsonReader input) throws IOException {

        // An array carries no images: its elements are skipped so the reader ends up positioned
        // after it.
        if (input.peek() == JsonToken.BEGIN_ARRAY) {
            input.beginArray();
            while (input.hasNext()) {
                input.skipValue();
            }
            input.endArray();
        }
        else {
            input.beginObject();
            while (input.hasNext()) {
                String img_id = input.nextName();
                byte[] decodedString = Base64.decode(input.nextString(), Base64.DEFAULT);

                // For sprite name "teams" and id "12" the file is "teams-12.png", the same name
                // getLogo builds for id 12.
                String filename = this.spriteName + "-" + img_id + ".png";

                // A failed write is thrown, so the sprite's version is not stored as downloaded.
                Log.d("mydebug", "SAVE : " + filename);
                // MODE_PRIVATE overwrites any existing file of the same name.
                try (FileOutputStream outputStream = this.context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    outputStream.write(decodedString);
                }
            }
            input.endObject();
        }
    }

    private void parseLogo(JsonReader input) throws IOException {

    }

    public Bitmap getLogo(int id) {
        Bitmap image = null;

        String filename = this.spriteName + "-" + id + ".png";

        Log.d("mydebug", "LOAD : " + filename);
        // A missing file throws FileNotFoundException, which is caught, so the method returns
        // null; data that does not decode also leaves null.
        try (FileInputStream file = this.context.openFileInput(filename)) {
            image = BitmapFactory.decodeStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }
}
