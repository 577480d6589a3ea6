/*
 * Shows a wrap-content popup of aspect-ratio choices and reports the picked one as a width and
 * height pair. The constructor inflates popup_ratio_selector, keeps each option view and gives all
 * of them the single ratioClickListener, which tells options apart by view identity and calls
 * selectRatio. That closes the popup and then notifies the listener.
 */
package app.ui.output.ratio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dalrelio.raindrop.R;

public class RatioSelectorPopup extends PopupWindow {

    /**
     * Receives the chosen pair, where positive values form a ratio such as 16 by 9, while height 1
     * with width -3, -2 or -1 marks the none, original and device options.
     */
    public interface RatioListener{
        void onRatioSelected(float width, float height);
    }

    public RatioListener listener;

    public View ratioNone;
    public View ratioOriginal;
    public View ratioDevice;
    public View ratio1;
    public View ratio169Port;
    public View ratio169Land;
    public View ratio199Port;
    public View ratio199Land;
    public View ratio43Port;
    public View ratio43Land;
    public View ratio219Port;
    public View ratio219Land;

    /**
     * listener_ must be non-null, because selectRatio calls it after every pick without a check.
     */
    public RatioSelectorPopup(Context context, RatioListener listener_) {
        View root = LayoutInflater.from(context).inflate(R.layout.popup_ratio_selector, null);
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        listener = listener_;
        ratioNone = root.findViewById(R.id.ratio_none);
        ratioOriginal = root.findViewById(R.id.ratio_original);
        ratioDevice = root.findViewById(R.id.ratio_device);
        ratio1 = root.findViewById(R.id.ratio_1);
        ratio169Port = root.findViewById(R.id.ratio_169port);
        ratio169Land = root.findViewById(R.id.ratio_169land);
        ratio199Port = root.findViewById(R.id.ratio_199port);
        ratio199Land = root.findViewById(R.id.ratio_199land);
        ratio43Port = root.findViewById(R.id.ratio_43port);
        ratio43Land = root.findViewById(R.id.ratio_43land);
        ratio219Port = root.findViewById(R.id.ratio_219port);
        ratio219Land = root.findViewById(R.id.ratio_219land);

        ratioNone.setOnClickListener(ratioClickListener);
        ratioOriginal.setOnClickListener(ratioClickListener);
        ratioDevice.setOnClickListener(ratioClickListener);
        ratio1.setOnClickListener(ratioClickListener);
        ratio169Port.setOnClickListener(ratioClickListener);
        ratio169Land.setOnClickListener(ratioClickListener);
        ratio199Port.setOnClickListener(ratioClickListener);
        ratio199Land.setOnClickListener(ratioClickListener);
        ratio43Port.setOnClickListener(ratioClickListener);
        ratio43Land.setOnClickListener(ratioClickListener);
        ratio219Port.setOnClickListener(ratioClickListener);
        ratio219Land.setOnClickListener(ratioClickListener);
    }

    /**
     * Dismissing first means the popup is already closed when the listener runs.
     */
    public void selectRatio(float w, float h){
        dismiss();
        listener.onRatioSelected(w, h);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it to the option views.
     */
    public View.OnClickListener ratioClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Portrait options put the shorter side first: 16:9 portrait gives (9, 16) and
            // landscape (16, 9), and 19.5:9 portrait gives (9, 19.5). A view matching none of the
            // fields is ignored.
            if ( v == ratioNone ){
                selectRatio(-3,1);
            }
            else if ( v == ratioOriginal ){
                selectRatio(-2,1);
            }
            else if ( v == ratioDevice ){
                selectRatio(-1,1);
            }
            else if ( v == ratio1 ){
                selectRatio(1,1);
            }
            else if ( v == ratio169Port ){
                selectRatio(9,16);
            }
            else if ( v == ratio169Land ){
                selectRatio(16,9);
            }
            else if ( v == ratio199Port ){
                selectRatio(9,19.5f);
            }
            else if ( v == ratio199Land ){
                selectRatio(19.5f,9);
            }
            else if ( v == ratio43Port ){
                selectRatio(3,4);
            }
            else if ( v == ratio43Land ){
                selectRatio(4,3);
            }
            else if ( v == ratio219Port ){
                selectRatio(9,21);
            }
            else if ( v == ratio219Land ){
                selectRatio(21,9);
            }
        }
    };
}
