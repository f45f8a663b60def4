/*
 * Answers a search intent by querying the album content uri for names containing the query, sorted
 * by name. It fills a list with one Album per row. Tapping a row starts MainActivity with that
 * album's asset id under RESULT_ALBUM_ID. An intent with any other action leaves the list empty.
 */
package com.dalvovik.dalvovik;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvovik.dalvovik.Adapters.PictureAlbumsAdapter;
import com.dalvovik.dalvovik.DatabaseUtils.Album;
import com.dalvovik.dalvovik.DatabaseUtils.DataContract;

import java.util.ArrayList;

/**
 * Takes the system's search intent and lists the stored albums whose name holds the query; a tap
 * opens the album in MainActivity.
 */
public class SearchableActivity extends AppCompatActivity {

    /**
     * The extra key MainActivity is started with; its value is the tapped album's asset id string.
     */
    public static final String RESULT_ALBUM_ID = "com.dalvovik.dalvovik.SearchableActivity.RESULT_ALBUM_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        final PictureAlbumsAdapter albumsAdapter = new PictureAlbumsAdapter(this, new ArrayList<Album>());
        listView.setAdapter(albumsAdapter);

        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The query is wrapped in % wildcards for LIKE, so "oo" matches "Moons". It is bound
            // as an argument rather than pasted into SQL, but a % or _ inside it still acts as a
            // wildcard. SQLite's LIKE ignores ASCII case.
            Cursor cursor = getContentResolver().query(DataContract.AlbumEntry.CONTENT_URI,
                    new String[] {"Album.asset_id", "Album.name", "Album.thumbnail"},
                    "Album.name LIKE ?", new String[] {"%" + query + "%"}, "Album.name");
            while (cursor.moveToNext()) {
                Album album = new Album();
                // Indexes 0 to 2 follow the projection order above: asset_id, name, thumbnail.
                album.setAssetId(cursor.getString(0));
                album.setName(cursor.getString(1));
                album.setThumbnail(cursor.getString(2));
                albumsAdapter.add(album);
            }
            cursor.close();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent albumIntent = new Intent(SearchableActivity.this, MainActivity.class);
                albumIntent.putExtra(RESULT_ALBUM_ID, albumsAdapter.getItem(position).getAsset_id());
                startActivity(albumIntent);
            }
        });
    }
}
