/*
 * onCreate reads the number string in the starting intent and sets the matching map drawable on
 * mapImage, so the extra must be in that intent before the activity starts.
 */
package com.jaldemex.prison_escape_map;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

public class MapActivity extends AppCompatActivity {

    int[] mapImages = {R.drawable.map1, R.drawable.map2, R.drawable.map3, R.drawable.map4,
            R.drawable.map5, R.drawable.map6, R.drawable.map7, R.drawable.map8};

    /**
     * Shows the map whose number "1" to "8" MainActivity put in the "guibpq5mm" extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        int mapNumber = Integer.parseInt(getIntent().getStringExtra("guibpq5mm"));
        ImageView mapImage = findViewById(R.id.mapImage);
        // The number is one-based, so "3" gives index 2, map3; a number outside 1 to 8 throws
        // ArrayIndexOutOfBoundsException.
        mapImage.setImageResource(mapImages[mapNumber - 1]);
    }
}
