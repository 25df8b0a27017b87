/*
 * Shows a registration form that becomes a profile editor when the user is logged in. In that case
 * onCreate calls loadProfile, and the server reply reaches the static fillForm, which writes into
 * the static view references bound in onCreate and shows the server's profile images through
 * PathImageAdapter and the static imageLoader. register validates the form and sends it along with
 * the picked image files. updatePassword sends a password change. Images picked in the gallery
 * activity come back through onActivityResult as one pipe-separated string, are appended to
 * selectedPaths and are shown through FileImageAdapter.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.image.ImageLoader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ملف البيانات الشخصية
 */
public class EditProfile extends AppCompatActivity {

    /**
     * These views are static so that the static fillForm and setResultText can reach them without
     * an instance; they point at the views of the most recently created EditProfile, which
     * onCreate must bind before the profile reply arrives.
     */
    public static Button btnRegister;
    public static TextView lblResultRegister;
    public static EditText emailField;
    public static EditText passField;
    public static EditText nameUserField;
    public static EditText nameField;
    public static EditText notesField;
    public static EditText telField;
    public static ImageLoader imageLoader;
    public static TextView loaderGif;
    public static ScrollView scrollView;
    public static CheckBox agreeTermsCheck;
    public static EditText confirmPassField;
    public static EditText currentPassField;
    public static Button btnUpdatePass;
    public static TextView lblUpdatePass;
    /**
     * Empty until fillForm stores the server's client_id; register sends it as idget and
     * updatePassword sends it as client_id, so both carry an empty value until a profile has been
     * loaded.
     */
    public static String clientId = "";
    public TextView txtTerms;
    /**
     * Used both when launching the gallery and when filtering results in onActivityResult, so the
     * two always match.
     */
    private final int requestCode = 1;
    private Button btnSelectImages;
    /**
     * Gallery picks accumulate here across visits; register turns them into File objects for
     * upload.
     */
    private ArrayList<String> selectedPaths;
    private LinearLayout imagesLayout;
    private GridView imagesGrid;
    /**
     * Assigned as a field initializer and attached to btnRegister in onCreate; it runs the
     * validation and the request in register.
     */
    private View.OnClickListener onRegisterClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            register();
        }
    };

    /**
     * Fills the form with the client's profile data and shows the profile images.
     *
     * @param ctx  activity hosting the form
     * @param data profile values received from the server
     */
    public static void fillForm(Context ctx, HashMap<String, String> data) {

        // A key missing from the response leaves its field as it is.
        if (data.get("email") != null
                && !data.get("email").toString().equals("")) {
            emailField.setText(data.get("email").toString());
        }
        if (data.get("client_pass") != null) {
        }
        if (data.get("name_f") != null) {
            nameField.setText(data.get("name_f").toString());
        }
        if (data.get("name") != null) {
            nameUserField.setText(data.get("name").toString());
        }
        if (data.get("tel") != null) {
            telField.setText(data.get("tel").toString());
        }
        if (data.get("notes") != null) {
            notesField.setText(data.get("notes").toString());
        }

        // Unlike the optional fields above, client_id is read without a null check, so the reply
        // must contain it or this line throws before the loader is swapped for the form.
        clientId = data.get("client_id").toString();
        // Reverses what loadProfile did: the form becomes visible and the loader text is hidden.
        scrollView.setVisibility(View.VISIBLE);
        loaderGif.setVisibility(View.GONE);
        btnRegister.setText("تحديث");

        //أضافة صور البروفايل
        String imgStrs = data.get("path_img");
        // A missing or empty path_img adds no pictures.
        if (imgStrs != null && !imgStrs.equals("")) {
            String[] imgs = imgStrs.split("@");
            List<String> imgPathsLing = new ArrayList<>();
            String path = "";
            for (String img : imgs) {
                if (!img.equals("") && img != null) {
                    // Server paths are relative, so each is prefixed with ApiUtil.baseUrl to form
                    // a loadable URL.
                    path = ApiUtil.baseUrl + img;
                    imgPathsLing.add(path);
                }
            }
            // Only non-empty pieces reach this array, so the grid is shown only when at least one
            // usable path was found.
            String[] imgsUrls = imgPathsLing.toArray(new String[imgPathsLing.size()]);
            if (imgsUrls.length > 0) {
                // ctx must be an Activity, or the cast throws. This grid and layout use ids that
                // differ from the ones for gallery picks, so server images and newly picked images
                // appear in separate grids.
                Activity activity = (Activity) ctx;
                PathImageAdapter pathImageAdapter = new PathImageAdapter(ctx, imgsUrls);
                GridView grid = (GridView) activity.findViewById(R.id.grddisplayimgsr);
                grid.setAdapter(pathImageAdapter);
                ApiUtil.setGridHeight(grid, 3);
                LinearLayout lnr = (LinearLayout) activity.findViewById(R.id.lnrImagesr);
                lnr.setVisibility(View.VISIBLE);
            }
        }


    }


    /**
     * Writes to the label bound in onCreate; being static, it can be called without an EditProfile
     * instance.
     */
    public static void setResultText(String msg) {
        lblResultRegister.setText(msg);
    }

    /**
     * Requests the client's profile from the server.
     */
    private void loadProfile() {

        // The client id comes from the locally stored client info, not from clientId, which is
        // still empty at this point.
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("client_id", ApiUtil.getClientInfo(this).get("client_id"));
        postData.put("key", ApiUtil.apiKey);
        String[] urls = ApiUtil.makePair("android/getDataClient", "POST");

        //اخفاء الأدخالات
        scrollView.setVisibility(View.GONE);
        // The form stays hidden behind the loader until fillForm swaps them back.
        loaderGif.setVisibility(View.VISIBLE);
        // The "getdataclient" code tells ServerTask how to handle the reply, which fills the
        // form through fillForm.
        ServerTask loadProfileTask = new ServerTask(this, postData, null, null, "getdataclient");
        loadProfileTask.execute(urls);

    }


    /**
     * Binds the form fields and the password update button.
     */
    private void bindViews() {
        emailField = (EditText) findViewById(R.id.email);
        passField = (EditText) findViewById(R.id.pass);
        nameUserField = (EditText) findViewById(R.id.name_u);
        nameField = (EditText) findViewById(R.id.name_f);
        notesField = (EditText) findViewById(R.id.txt_notes);
        telField = (EditText) findViewById(R.id.tel);
        loaderGif = (TextView) findViewById(R.id.loadergifr);
        scrollView = (ScrollView) findViewById(R.id.scrollr);
        btnUpdatePass = (Button) findViewById(R.id.btnupdatepass);
        confirmPassField = (EditText) findViewById(R.id.confirmpass);
        currentPassField = (EditText) findViewById(R.id.currentpass);
        lblUpdatePass = (TextView) findViewById(R.id.lblupdatepass);
        // The password update has its own button and request, separate from the main form's
        // submit.
        btnUpdatePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword();
            }
        });
    }

    /**
     * Validates the form and sends the registration or update request.
     */
    private void register() {
        String email = emailField.getText().toString();
        String pass = passField.getText().toString();
        String nameUser = nameUserField.getText().toString();
        String nameFUser = nameField.getText().toString();
        String notes = notesField.getText().toString();
        String tel = telField.getText().toString();

        // Checks run in order, and the first empty field gets an alert and the focus; the request
        // is sent only when every check passes. For example, a filled email with an empty full
        // name alerts about the name and focuses nameUserField. The password is not required here.
        if (email.equals("")) {
            ApiUtil.showAlert(this, "", "من فضلك اكتب اسم الدخول");
            emailField.requestFocus();

        } else if (nameUser.equals("")) {
            ApiUtil.showAlert(this, "", "من فضلك اكتب الاسم الثلاثي للعميل");
            nameUserField.requestFocus();

        } else if (nameFUser.equals("")) {
            ApiUtil.showAlert(this, "", "من فضلك اكتب اسم المحل");
            nameField.requestFocus();

        } else if (tel.equals("")) {
            ApiUtil.showAlert(this, "", "من فضلك اكتب رقم التلفون");
            telField.requestFocus();

        } else if (!ApiUtil.isLoggedIn(this) && !agreeTermsCheck.isChecked()) {
            ApiUtil.showAlert(this, "", "من فضلك يجب الموافقة على الشروط والتعليمات لاستخدام النظام");
            agreeTermsCheck.requestFocus();

        } else {
            String[] urls = ApiUtil.makePair("android/register.php", "POST");
            HashMap<String, String> postData = new HashMap<>();
            postData.put("email", email);
            postData.put("pass", pass);
            postData.put("name_u", nameUser);
            postData.put("name_f", nameFUser);
            postData.put("tel", tel);
            postData.put("txt_notes", notes);
            // Empty for a new registration; after fillForm it holds the loaded client's id, which
            // marks the request as an update.
            postData.put("idget", clientId);
            postData.put("key", ApiUtil.apiKey);
            postData.put("dir", "../uploads/clients/");

            // Each selected path becomes one File; with no picks this is a zero-length array.
            File files[] = toFiles(selectedPaths);

            ServerTask registerTask = new ServerTask(this, postData, files, btnRegister, "updateregister");
            registerTask.execute(urls);
        }


    }

    /**
     * Validates the password fields and sends the password update request.
     */
    public void updatePassword() {
        String pass = passField.getText().toString();
        String passC = confirmPassField.getText().toString();
        String currentPass = currentPassField.getText().toString();

        // An empty field is reported before a mismatch. For example, new "abc", confirm "abd" and
        // a filled current password produce the mismatch alert; with an empty confirm field the
        // confirm alert comes first.
        if (pass.equals("")) {
            ApiUtil.showAlert(this, "", "من فضلك اكتب كلمة المرور الجديدة");

        } else if (passC.equals("")) {
            ApiUtil.showAlert(this, "", "من فضلك اكتب تأكيد كلمة المرور الجديدة");

        } else if (currentPass.equals("")) {
            ApiUtil.showAlert(this, "", "من فضلك اكتب كلمة المرور الحالية");


        } else if (!pass.equals(passC)) {
            ApiUtil.showAlert(this, "", "تأكيد كلمة المرور الجديدة غير متطابقة!");

        } else {
            HashMap<String, String> postData = new HashMap<>();
            postData.put("key", ApiUtil.apiKey);
            // Comes from fillForm, so this relies on the profile having been loaded.
            postData.put("client_id", clientId);
            postData.put("pass", pass);
            postData.put("passc", passC);
            postData.put("currpass", currentPass);
            String[] urls = ApiUtil.makePair("android/updatePass", "POST");
            ServerTask updatePassTask = new ServerTask(this, postData, null, btnUpdatePass, "updatepass");
            updatePassTask.execute(urls);
        }

    }


    /**
     * Builds one File per path in the same order; the File objects only wrap the paths and nothing
     * is read here.
     */
    public File[] toFiles(ArrayList<String> paths) {
        File[] files = new File[paths.size()];
        for (int x = 0; x < paths.size(); x++) {
            files[x] = new File(paths.get(x));
        }
        return files;
    }


    /**
     * Receives the images chosen in the gallery.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from other requests, and a cancelled gallery, are ignored and leave the current
        // selection unchanged.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            // locate the result
            String filePaths = data.getStringExtra("data");

            // The "data" extra holds paths joined by "|"; the pipe is escaped because split takes
            // a regular expression. For example "/a.jpg|/b.jpg" gives two rows.
            String[] rows = filePaths.split("\\|");
            int countRows = rows.length;
            try {
                // Any Throwable from clearing the grid is printed and ignored, so the new adapter
                // below is still set.
                imagesGrid.removeAllViews();

            } catch (Throwable e) {
                e.printStackTrace();
            }

            for (int x = 0; x < countRows; x++) {
                // Paths are appended, so picks from several gallery visits add up.
                selectedPaths.add(rows[x]);
            }

            //إمرار الصور للشبكة لعرضها
            FileImageAdapter fileImageAdapter = new FileImageAdapter(this, selectedPaths);
            imagesGrid.setAdapter(fileImageAdapter);
            ApiUtil.setGridHeight(imagesGrid, 3);


        }
    }


    /**
     * Click cancel
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);


        // The dialog is shown only to a logged-in user without a network. Setup below still runs
        // behind it, and pressing its button finishes the activity.
        if ((!ApiUtil.isNetworkAvailable(this)) && ApiUtil.isLoggedIn(this)) {

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("يجب الاتصال باالنترنت")
                    .setMessage("جب الاتصال بالانترنت لكي تتمكن من تحديث بياناتك الشخصية")
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }

                    })
                    .show();
        }


        bindViews();
        setTitle("التسجيل");
        bindViews();

        //loader
        EditProfile.imageLoader = new ImageLoader(this);

        //زر الارسال
        btnRegister = (Button) findViewById(R.id.btnreg);
        btnRegister.setOnClickListener(onRegisterClick);

        //نتيجة الارسال
        lblResultRegister = (TextView) findViewById(R.id.lblresultRegister);

        //زر اختيار الصور
        btnSelectImages = (Button) findViewById(R.id.btnselectimages);
        // The gallery result comes back through onActivityResult with the same request code.
        btnSelectImages.setOnClickListener(onSelectImagesClick);

        //عرض الصور
        imagesLayout = (LinearLayout) findViewById(R.id.lnrImages);
        imagesGrid = (GridView) findViewById(R.id.grddisplayimgs);
        agreeTermsCheck = (CheckBox) findViewById(R.id.chboxagreeterms);

        //النقر على الشروط والتعليمات
        txtTerms = (TextView) findViewById(R.id.txtterms);
        // Tapping the terms text opens AbountActivity on top of the form.
        txtTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(EditProfile.this, AbountActivity.class);
                EditProfile.this.startActivity(intent);
            }
        });


        //list of images to upload
        selectedPaths = new ArrayList<>();

        //تحديث
        if (ApiUtil.isLoggedIn(this)) {
            setTitle("البيانات الشخصية");
            btnRegister.setText("تحديث");

            //تحميل البيانات الشخصية
            loadProfile();

            //إخفاء الموافقة على الشروط
            agreeTermsCheck.setVisibility(View.GONE);

        }


    }


    /**
     * Opens the gallery to pick images
     */
    private View.OnClickListener onSelectImagesClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //go to select files
            Intent intent = new Intent(EditProfile.this, custom_gallery.class);
            startActivityForResult(intent, requestCode);
        }
    };


    /**
     * Adapter
     */
    public static class PathImageAdapter extends BaseAdapter {

        private Context context;
        private String[] imagePaths;
        private LayoutInflater inflater;

        public PathImageAdapter(Context ctx, String[] paths) {
            context = ctx;
            imagePaths = paths;
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imagePaths.length;
        }

        @Override
        public Object getItem(int i) {
            return imagePaths[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;

            // Each cell's layout is inflated only once, and recycled views get their holder back
            // from the tag.
            if (convertView == null) {
                holder = new ImageViewHolder();
                convertView = inflater.inflate(
                        R.layout.img_item_gallery, null);
                holder.image = (ImageView) convertView.findViewById(R.id.imgItem);

                convertView.setTag(holder);


            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }

            // Each cell's ImageView gets its position as its view id.
            holder.image.setId(position);

            // The loader receives the URL and the target view; the loading itself happens inside
            // ImageLoader.
            imageLoader.displayImage(imagePaths[position], holder.image);

            holder.position = position;
            return convertView;
        }

        class ImageViewHolder {
            ImageView image;
            int position;
        }

    }


    /**
     * Adapter
     */
    public class FileImageAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<String> filePaths;
        private LayoutInflater inflater;


        public FileImageAdapter(Context ctx, ArrayList<String> paths) {
            context = ctx;
            filePaths = paths;
            inflater = (LayoutInflater) EditProfile.this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return filePaths.size();
        }

        @Override
        public Object getItem(int i) {
            return filePaths.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileViewHolder holder;

            if (convertView == null) {
                holder = new FileViewHolder();
                convertView = inflater.inflate(
                        R.layout.img_item_gallery, null);
                holder.image = (ImageView) convertView.findViewById(R.id.imgItem);

                convertView.setTag(holder);


            } else {
                holder = (FileViewHolder) convertView.getTag();
            }

            holder.image.setId(position);


            try {
                Bitmap bitmap;

                // decodeFile returns null for a file it cannot decode; the getWidth call below
                // then throws, and the catch clears the image.
                bitmap = BitmapFactory.decodeFile(filePaths.get(position));
                int baseWith = 300;

                double ratio = (double) baseWith / bitmap.getWidth();

                int newHeight = (int) (bitmap.getHeight() * ratio);
                // Every image is scaled to a fixed 300 by 300 whatever its shape, so for example a
                // 600 by 400 photo is squeezed to a square.
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, 300, 300, true);

                holder.image.setImageBitmap(resized);
                holder.image.setAdjustViewBounds(true);

            } catch (Throwable e) {
                // A file that can't be decoded shows no picture rather than a recycled one.
                holder.image.setImageBitmap(null);
            }

            holder.position = position;
            return convertView;
        }

        class FileViewHolder {
            ImageView image;
            int position;
        }

    }
}
