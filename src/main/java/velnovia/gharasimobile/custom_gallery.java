/*
 * Queries the MediaStore once for the file path of every external image and shows them in a grid
 * whose positions match imagePaths. A tap toggles a path in selectedPaths and dims that cell to
 * half opacity, and the adapter reapplies the same dimming so recycled cells stay correct. The
 * done button returns the selection in tap order, or RESULT_CANCELED when nothing is chosen.
 */
package velnovia.gharasimobile;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Picture picker for EditProfile (startActivityForResult, request 1): shows the device's images,
 * a tap marks or unmarks one, and the done button returns RESULT_OK with the String extra "data",
 * the chosen file paths joined by "|".
 */
public class custom_gallery extends AppCompatActivity {

    private GridView galleryGrid;
    private Button btnSelectDone;
    /**
     * Filled once in onCreate. Grid positions index this list, so it must not change while the
     * grid shows it.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Paths in the order they were tapped, with no duplicates, because a second tap removes the
     * path.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_gallery);
        setTitle("اختيار الصور");

        //صور الجهاز
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        // query can return null, and then the grid is simply empty and the no-images toast shows.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 is the only projected column, DATA, the image's file path.
                imagePaths.add(cursor.getString(0));
            }
            cursor.close();
        }
        if (imagePaths.size() == 0) {
            Toast.makeText(this, "لا توجد صور في الجهاز", Toast.LENGTH_SHORT).show();
        }

        galleryGrid = (GridView) findViewById(R.id.grdgallery);
        galleryGrid.setAdapter(new GalleryAdapter(this));
        galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = imagePaths.get(position);
                if (selectedPaths.contains(path)) {
                    selectedPaths.remove(path);
                } else {
                    selectedPaths.add(path);
                }
                // Alpha is read from the list after the toggle: 0.5 means chosen, 1 means not
                // chosen.
                view.setAlpha(selectedPaths.contains(path) ? 0.5f : 1f);
            }
        });

        //زر الانتهاء
        btnSelectDone = (Button) findViewById(R.id.btnselectdone);
        btnSelectDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPaths.size() > 0) {
                    Intent data = new Intent();
                    // For example, picking /a.jpg and then /b.jpg returns "/a.jpg|/b.jpg".
                    data.putExtra("data", TextUtils.join("|", selectedPaths));
                    setResult(RESULT_OK, data);
                } else {
                    // An empty selection leaves with no data, the same result the caller gets from
                    // a back press.
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
    }

    /**
     * Adapter
     */
    public class GalleryAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public GalleryAdapter(Context ctx) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object getItem(int i) {
            return imagePaths.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.img_item_gallery, null);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.imgItem);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, one sixteenth of the pixels, so a
            // 4000x3000 photo becomes 1000x750.
            options.inSampleSize = 4;
            image.setImageBitmap(BitmapFactory.decodeFile(imagePaths.get(position), options));
            // Recycled cells keep their last alpha, so it is worked out again from selectedPaths
            // on every bind.
            convertView.setAlpha(selectedPaths.contains(imagePaths.get(position)) ? 0.5f : 1f);
            return convertView;
        }
    }
}
