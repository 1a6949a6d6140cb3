/*
 * Backs a list of applications, building one row per ApplicationInfo with the app's label, its
 * icon and an icon for the orientation stored for its package. Orientation codes come from the
 * default shared preferences, keyed by package name. These are the same keys and the same codes 0
 * to 6 that CustomDialog writes. A missing key shows the none icon. Every row is inflated fresh,
 * and both icons are rescaled to fixed pixel sizes through resize.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CustomAdapter extends BaseAdapter {
    Activity activity;
    List<ApplicationInfo> apps;
    private LayoutInflater mInflater;
    SharedPreferences prefs;
    public CustomAdapter(Activity activity,List<ApplicationInfo> items) {
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity=activity;
        this.apps=items;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    }

    /**
     * Turns any drawable into a bitmap and scales it to width by height pixels with filtering off,
     * so the aspect ratio is not kept. A BitmapDrawable's own bitmap is used as the source. Any
     * other drawable is first drawn at its intrinsic size into a new ARGB_8888 bitmap.
     * Bitmap.createBitmap throws if that size is zero or negative.
     */
    private Drawable resize(Drawable image,int width,int height) {
        Bitmap b;
        if (image instanceof BitmapDrawable) {
            b=((BitmapDrawable)image).getBitmap();
        }
        else {
            b=Bitmap.createBitmap(image.getIntrinsicWidth(),image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            image.draw(canvas);
        }
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(activity.getResources(), bitmapResized);
    }

    /**
     * Stored code 0 gives portrait, 1 landscape, 2 r_portrait, 3 r_landscape, 4 portrait_senoor, 5
     * landccape_sensor and 6 auto. The contains check comes first, so the getInt default of 0 is
     * never used. An absent key, or any code outside 0 to 6, keeps the none icon.
     */
    Drawable getOrientationDrawable(String pkgName){
        Drawable icon= ContextCompat.getDrawable(activity.getApplicationContext(),R.drawable.none);
        if (prefs.contains(pkgName)){
            switch (prefs.getInt(pkgName,0)){
                case 0: icon= ContextCompat.getDrawable(activity.getApplicationContext(),R.drawable.portrait); break;
                case 1: icon= ContextCompat.getDrawable(activity.getApplicationContext(),R.drawable.landscape); break;
                case 3: icon= ContextCompat.getDrawable(activity.getApplicationContext(),R.drawable.r_landscape); break;
                case 2: icon= ContextCompat.getDrawable(activity.getApplicationContext(),R.drawable.r_portrait); break;
                case 4: icon= ContextCompat.getDrawable(activity.getApplicationContext(),R.drawable.portrait_senoor); break;
                case 5: icon= ContextCompat.getDrawable(activity.getApplicationContext(),R.drawable.landccape_sensor); break;
                case 6: icon= ContextCompat.getDrawable(activity.getApplicationContext(),R.drawable.auto); break;
            }

        }
        return icon;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    /**
     * The row's position doubles as its id.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No convertView reuse happens here: each call looks up the label and icon again and
        // inflates a new row.
        final PackageManager pm = activity.getApplicationContext().getPackageManager();
        //get app at this position
        ApplicationInfo packageInfo=apps.get(position);
        //get name of app
        String appname= packageInfo!=null?(String) pm.getApplicationLabel(packageInfo):"???";

        //get icon of app
        Drawable appicon=packageInfo!=null?pm.getApplicationIcon(packageInfo):ContextCompat.getDrawable(activity.getApplicationContext(),R.drawable.none);

        Drawable orientationDrawable=getOrientationDrawable(packageInfo.packageName);


        // With a null parent, the row root's layout parameters from the XML are not applied.
        View rowView=mInflater.inflate(R.layout.single_item_perapp, null);

        TextView txt_appname=(TextView)rowView.findViewById(R.id.perappname);
        ImageView icon=(ImageView)rowView.findViewById(R.id.perappicon);
        ImageView orientationicon=(ImageView)rowView.findViewById(R.id.orientationicon);

        txt_appname.setText(appname);
        // App icons end up 100 by 100 pixels and orientation icons 150 by 100, stretched whatever
        // their intrinsic shape.
        icon.setImageDrawable(resize(appicon,100,100));
        orientationicon.setImageDrawable(resize(orientationDrawable,150,100));
        return rowView;
    }

}
