/*
 * Shows a full-screen dialog with a grid of purchasable items fetched for a given state, and sends
 * a tap either to an in-app purchase or to a web payment page. onCreateView reads the grid sizes
 * from the game config and, depending on orientation, calls initFormPayment. initFormPayment
 * checks connectivity and runs GetPayItemTask: on success it installs the PayGridViewItem adapter,
 * and on failure or with no connection it shows a reload view. The adapter sizes each cell from
 * the screen and loads its image with Glide. The dialog closes through the close button, a local
 * broadcast received while resumed, or a tap on a web-payment item.
 */
package com.belrito.zsdk.gui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.belrito.zsdk.R;
import com.belrito.zsdk.api.GetPayItemTask;
import com.belrito.zsdk.component.FirebaseAnalyticsManager;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.js.CmdPayment;
import com.belrito.zsdk.model.MItemPayment;
import com.belrito.zsdk.utils.Constants;
import com.belrito.zsdk.utils.DeviceUtils;
import com.belrito.zsdk.utils.LibraryAppsFlyerUtil;
import com.belrito.zsdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MobilePayDialogFragment extends DialogFragment {
    private static final String TAG = MobilePayDialogFragment.class.getSimpleName();
    private GridView gridView;
    ArrayList<MItemPayment> listItemPay = new ArrayList<>();
    private ProgressBar progressBar;
    private View viewConnectionLost;
    private ImageButton btn_close;
    private Button btnReload;
    /**
     * Empty means no state. It is passed to GetPayItemTask, stored into CmdPayment on success, and
     * appended to the web payment URL only when non-empty.
     */
    private String state = "";
    /**
     * Grid sizes from the game config; which of them becomes the column count depends on
     * orientation (see onCreateView).
     */
    int row, col;

    public MobilePayDialogFragment(){

    }
    public MobilePayDialogFragment(String state){
        this.state = state;
        // Kept in the arguments, so a dialog recreated through the empty constructor has it too.
        Bundle arguments = new Bundle();
        arguments.putString("state", state);
        setArguments(arguments);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.payment_dialog_fragment,
                    container, false);


        try {
            // Every step up to the close listener shares one try, so an exception in any of them
            // skips the rest, the close button listener included.
            getDialog().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);


            btn_close = (ImageButton) view.findViewById(R.id.btn_close_pay);
            gridView = (GridView) view.findViewById(R.id.grid_view_pay);
            viewConnectionLost  = view.findViewById(R.id.layout_connection_lost);
            btnReload = (Button) view.findViewById(R.id.btn_reload);
            progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

            // Integer.parseInt throws on a non-numeric config value, and the catch below then
            // leaves the grid without items and the close button without a listener.
            col = Integer.parseInt(GameConfigManager.getInstance().getGameConfig().getP_m().getP_d().getCol());
            row = Integer.parseInt(GameConfigManager.getInstance().getGameConfig().getP_m().getP_d().getRow());

            // In portrait the config row is used as the column count and as the first argument to
            // initFormPayment, so cells are width/row wide and height/col tall; landscape swaps
            // them. Example: col=3, row=2 gives 2 columns in portrait and 3 in landscape. An
            // orientation value matching neither branch loads no items.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT){
                this.gridView.setNumColumns(row);
                initFormPayment(row,col);
            }
            if (orientation == Configuration.ORIENTATION_LANDSCAPE){
                this.gridView.setNumColumns(col);
                initFormPayment(col,row);
            }


            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePayment();
                }
            });

        } catch (Exception e){
                e.printStackTrace();
        }

            return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so a close broadcast sent while the dialog
        // is paused is not delivered to it.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, new IntentFilter("intent_close_form_payment"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * The parameter names are swapped relative to the fields: the first argument is the column
     * count and divides the screen width, the second divides the height. Each call, a retry
     * included, starts a new GetPayItemTask.
     */
    private void initFormPayment(final int col, final int row){
        try {
            if(Utils.isOnline(getActivity())) {
                progressBar.setVisibility(View.VISIBLE);
                viewConnectionLost.setVisibility(View.GONE);

                new GetPayItemTask(state, getActivity(), new GetPayItemTask.Listener() {
                    @Override
                    public void onSuccess(ArrayList<MItemPayment> items) {
                        // CmdPayment takes the state only once items have arrived. The progress
                        // bar is left visible here; the adapter hides it.
                        CmdPayment.getInstance().setState(state);
                        listItemPay = items;
                        PayGridViewItem gridAdapter = new PayGridViewItem(getActivity(), listItemPay,col,row);
                        gridView.setAdapter(gridAdapter);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // As when offline: the connection-lost view with its reload button.
                        viewConnectionLost.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        btnReload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retries with the sizes captured by the first call, even if the
                                // orientation has changed since.
                                initFormPayment(col, row);
                            }
                        });
                    }
                }).execute();
            } else {
                viewConnectionLost.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                btnReload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both branches pass the same captured sizes, so the orientation only
                        // decides whether the retry runs at all; in an orientation that matches
                        // neither branch, a tap does nothing.
                        int orientation = getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_PORTRAIT){
                            initFormPayment(col, row);
                        }
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
                            initFormPayment(col, row);
                        }
                    }
                });
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
     /**
      * Shared by the close button and the broadcast receiver. It logs the close to AppsFlyer and
      * Firebase before dismissing.
      */
     private void closePayment(){
         LibraryAppsFlyerUtil.getInstance().trackEvent(getActivity(), "ft_payment_closed", null);
         FirebaseAnalyticsManager.getInstance().firebaseEventTrack(getActivity(), "ft_payment_closed", null);

         this.dismiss();
     }

    BroadcastReceiver receiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing extra defaults to true, so any broadcast with this action closes the
                // dialog unless it carries the extra set to false.
                if (intent.getBooleanExtra("extra_close_form_payment", true)) {
                    closePayment();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A value in the arguments replaces the constructor field. Without arguments, state keeps
        // its initial empty value.
        if (getArguments() != null) {
            state = getArguments().getString("state", "");
        }
        // setStyle only takes effect if it is called before the dialog is created, which is why it
        // runs here and not in onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }



    /**
     * Binds one MItemPayment to each grid cell. The cell size is fixed at construction from the
     * screen size and is not recomputed on rotation.
     */
    class PayGridViewItem extends BaseAdapter {
        private ArrayList<MItemPayment> listItemPayment;
        private Activity mActivity;
        int width, height, widthItem,heghtItem;
        private int col;

        public PayGridViewItem(Activity activity, ArrayList<MItemPayment> listItemPayment, int col, int row){
            mActivity = activity;
            this.listItemPayment = listItemPayment;
            this.width = getScreenWidthInPixel(mActivity);
            this.height = getScreenHeightInPixel(mActivity);

            // Example: a screen 1080 px wide with col 3 gives 360 px per cell. Integer division
            // drops the remainder, and a col or row of zero throws ArithmeticException.
            this.widthItem = width/col;
            this.heghtItem = height/row;
        }


        @Override
        public int getCount() {
            return listItemPayment.size();
        }

        @Override
        public Object getItem(int position) {
            return listItemPayment.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater)
                    mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A view is inflated only when it is new; a recycled one is bound again to this
            // position: its image, visibility and click listener.
            if(view == null){
                view = inflater.inflate(R.layout.item_payment, null);
            }
                try {
                    ImageView imgItemPay = (ImageView) view.findViewById(R.id.img_item_pay);
                    Log.d(TAG, "width : " + widthItem + " , heght: " + heghtItem);
                    // The fixed cell size from the constructor is applied again on every bind.
                    imgItemPay.setLayoutParams(new LinearLayout.LayoutParams(widthItem, heghtItem));
                    final String urlPng = listItemPayment.get(position).getUrlPng();
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .fitCenter();
                    // Loaded through the application context, so the request is not tied to the
                    // activity's lifecycle. DiskCacheStrategy.ALL caches both the source data and
                    // the transformed bitmap.
                    Glide.with(mActivity.getApplicationContext())
                            .asBitmap()
                            .load(urlPng).
                            apply(options)
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // Returning false leaves failure handling to Glide's default
                                    // for the target; the progress bar is not changed on failure.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    // The progress bar hides when the first image is ready, even
                                    // if others are still loading or have failed.
                                    progressBar.setVisibility(View.GONE);
                                    // Returning false lets Glide still set the bitmap into
                                    // imgItemPay.
                                    return false;
                                }
                            })
                            .into(imgItemPay);

                    // Reset on every bind because a recycled view may have been hidden for an
                    // earlier position.
                    imgItemPay.setVisibility(View.VISIBLE);
                    // When the config's isSubmit string parses as true, items of category xx02
                    // have their image hidden; the cell itself stays in the grid.
                    if (Boolean.parseBoolean(GameConfigManager.getInstance().getGameConfig().getIsSubmit())) {
                        if (listItemPayment.get(position).getCategoryItem()!=null) {
                            if (listItemPayment.get(position).getCategoryItem().equals("xx02")) {
                                imgItemPay.setVisibility(View.GONE);
                            }
                        }
                    }


                    imgItemPay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (listItemPayment != null) {
                                    // A null category throws here, and the outer catch swallows
                                    // it, so the tap does nothing. Categories other than xx01 and
                                    // xx02 also do nothing.
                                    if (listItemPayment.get(position).getCategoryItem().equals("xx01")) {
                                        try {
                                            // Sends {"product_id": …} as a JSON string to
                                            // CmdPayment to start the in-app purchase, then logs
                                            // the click with the same product id to AppsFlyer and
                                            // Firebase. Firebase receives its own copy of the map,
                                            // and the dialog stays open in this branch.
                                            JSONObject json = new JSONObject();
                                            json.put("product_id", listItemPayment.get(position).getProductId());
                                            Log.d(TAG, "json:" + json);
                                            CmdPayment.getInstance().pzaePaymentStartIAP(mActivity, json.toString());

                                            Map<String, Object> eventValue = new HashMap<String, Object>();
                                            eventValue.put("product_id", listItemPayment.get(position).getProductId());
                                            LibraryAppsFlyerUtil.getInstance().trackEvent(getActivity(), "ft_payment_clicked", eventValue);
                                            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(getActivity(), "ft_payment_clicked", new HashMap<>(eventValue));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    if (listItemPayment.get(position).getCategoryItem().equals("xx02")) {
                                        String url_pay = Constants.URL_PAYMENT;
                                        // Uses the fragment's state. Example: with state "abc" the
                                        // URL becomes Constants.URL_PAYMENT followed by
                                        // "?state=abc".
                                        if (state.length() != 0)
                                            url_pay = url_pay + "?state=" + state;

                                        Log.d(TAG, url_pay);
                                        Intent intent = new Intent(mActivity, MobileActivity.class);
                                        // KEY_DATA carries a one-element array in single-quoted
                                        // JSON-like text whose action is the payment URL. The
                                        // header auto-hide and the side menu are turned off for
                                        // this page.
                                        intent.putExtra(MobileActivity.KEY_DATA, "[{\'action\':\'" + url_pay + "\'}]");
                                        intent.putExtra(MobileActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, false);
                                        intent.putExtra(MobileActivity.KEY_ENABLE_SIDE_MENU, false);
                                        mActivity.startActivity(intent);
                                        // Dismissed directly, so the close events sent by
                                        // closePayment are not logged on this path.
                                        getDialog().dismiss();
                                    }
                                } else {
                                    Log.e(TAG, "onClick: listitempayment null");
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }

            return view;
        }

        /**
         * Returns 0 if the display metrics can't be read, which makes every cell width 0.
         */
        private int getScreenWidthInPixel(Context context){
            int so = 0;
            try {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                so =  displayMetrics.widthPixels;
            } catch (Exception e){
                e.printStackTrace();
            }
            return so;
        }

        /**
         * Example: a screen 1920 px tall at density 3.0 gives 1920 - 150 = 1770 px. On any
         * exception it returns 0.
         */
        private int getScreenHeightInPixel(Context context){
            int so = 0;
            try {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                so = displayMetrics.heightPixels ;
                // subtract 50dp from the screen height
                so = so - (int)(DeviceUtils.getDensity(mActivity)*50.f);
            } catch (Exception e){
                e.printStackTrace();
                so = 0;
            }
            return so;
        }
    }
}
