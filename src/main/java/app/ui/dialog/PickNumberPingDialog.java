/*
 * Shows a modal dialog where the user picks a ping count and a package count from six options each
 * and sends both to a listener. Clicking an option parses its tag into the count for its group and
 * moves the highlight within that group to it. When the view is created, handlers are bound first,
 * then one option per group is clicked: the one whose tag equals a preset count, or the option
 * with id ending in 5. Confirming sends onSelected, and destroying the fragment later sends
 * onClosed.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.util.ViewUtils;

import com.telnelix.mobiqos.R;

import java.util.ArrayList;

public class PickNumberPingDialog extends DialogFragment {
    private String buttonText = null;
    /**
     * Zero means no count was preset, which makes onViewCreated click that group's 5 option.
     */
    private int pingCount = 0;
    private int packageCount = 0;
    private ArrayList<TextView> pingOptions = new ArrayList<>();
    private ArrayList<TextView> packageOptions = new ArrayList<>();
    /**
     * Last clicked option of each group, the one that carries the highlight.
     */
    private TextView pingLabel;
    private TextView packageLabel;

    public interface Listener {
        void onSelected(int pingCount, int packageCount);
        void onClosed();
    }

    private Listener callback;

    /**
     * For the system, which re-creates the dialog without its listener; onCreate then closes it.
     */
    public PickNumberPingDialog() {
    }

    public PickNumberPingDialog(Listener callback) {
        this.callback = callback;
    }

    /**
     * View names containing number_ping belong to the ping group and all others to the package
     * group. Every option in the chosen group is first reset to a transparent background and the
     * selector text color, then the clicked one gets the highlight background. The tag is parsed
     * as an integer string, so a tag of "15" sets the count to 15, and a missing tag throws on
     * click.
     */
    private void bindOption(TextView optionBtn) {
        optionBtn.setOnClickListener(view -> {
            TextView selected;
            if(ViewUtils.getViewName(optionBtn).contains("number_ping")) {
                pingOptions.forEach(item -> {
                    item.setBackgroundColor(ContextCompat.getColor(item.getContext(), R.color.transparent));
                    item.setTextColor(ContextCompat.getColor(item.getContext(), R.color.selector_text_file_size));
                });
                pingCount = Integer.parseInt((String)optionBtn.getTag());
                pingLabel = optionBtn;
                optionBtn.setBackgroundColor(ContextCompat.getColor(optionBtn.getContext(), R.color.color_pick_number_ping_bg));
                selected = pingLabel;
            } else {
                packageOptions.forEach(item -> {
                    item.setBackgroundColor(ContextCompat.getColor(item.getContext(), R.color.transparent));
                    item.setTextColor(ContextCompat.getColor(item.getContext(), R.color.selector_text_file_size));
                });
                packageCount = Integer.parseInt((String)optionBtn.getTag());
                packageLabel = optionBtn;
                optionBtn.setBackgroundColor(ContextCompat.getColor(optionBtn.getContext(), R.color.color_pick_number_ping_bg));
                selected = packageLabel;
            }
            // Set once after the branch, since both groups highlight text the same way; it
            // overrides the reset just applied by the loop.
            selected.setTextColor(ContextCompat.getColor(optionBtn.getContext(), R.color.input_color));
        });
    }

    /**
     * Chainable; call before the dialog is shown. A count matching no tag clicks nothing, so no
     * option is highlighted, yet confirm still reports that count.
     */
    public PickNumberPingDialog setPingCount(int size) { this.pingCount = size; return this; }
    public PickNumberPingDialog setPackageCount(int size) { this.packageCount = size; return this; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pick_number_ping, container, true);
        if(getDialog() != null) {
            // Done in onCreateView, before the fragment installs this view as the dialog's
            // content, which requestWindowFeature needs.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCancelable(false); // Disable cancelling the dialog
            getDialog().setCanceledOnTouchOutside(false); // Disable touch outside to close
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The confirm handler calls the listener without a null check, so a dialog lacking one is
        // closed right away.
        if (callback == null) dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Fires on every destruction, so after confirm the listener sees onSelected first and
        // onClosed afterwards.
        if (callback != null) callback.onClosed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FrameLayout contentLayout = view.findViewById(R.id.g_view_dialog);
        Button confirmBtn = view.findViewById(R.id.btnPositive);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the counts from the last clicks or the presets, then closes the dialog,
                // which leads to onDestroy and onClosed.
                callback.onSelected(PickNumberPingDialog.this.pingCount, PickNumberPingDialog.this.packageCount);
                if(getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });

        if(buttonText != null) confirmBtn.setText(buttonText);
        pingOptions.add(view.findViewById(R.id.tv_number_ping_5));
        pingOptions.add(view.findViewById(R.id.tv_number_ping_10));
        pingOptions.add(view.findViewById(R.id.tv_number_ping_15));
        pingOptions.add(view.findViewById(R.id.tv_number_ping_20));
        pingOptions.add(view.findViewById(R.id.tv_number_ping_30));
        pingOptions.add(view.findViewById(R.id.tv_number_ping_50));
        // Binding comes before the preselection below, because performClick only updates counts
        // and highlights through these handlers.
        pingOptions.forEach(this::bindOption);

        packageOptions.add(view.findViewById(R.id.tv_number_package_5));
        packageOptions.add(view.findViewById(R.id.tv_number_package_10));
        packageOptions.add(view.findViewById(R.id.tv_number_package_15));
        packageOptions.add(view.findViewById(R.id.tv_number_package_20));
        packageOptions.add(view.findViewById(R.id.tv_number_package_30));
        packageOptions.add(view.findViewById(R.id.tv_number_package_50));
        packageOptions.forEach(this::bindOption);

        // For example, setPingCount(20) skips this default and clicks the ping option whose tag is
        // 20.
        if(pingCount == 0) {
            TextView defaultChoose = view.findViewById(R.id.tv_number_ping_5);
            defaultChoose.performClick();
        } else {
            pingOptions.forEach(option -> {
                // Options without a tag are skipped; if several tags match, each is clicked and
                // the last keeps the highlight.
                if(option.getTag() != null && Integer.parseInt(String.valueOf(option.getTag())) == pingCount) {
                    option.performClick();
                }
            });
        }

        if(packageCount == 0) {
            TextView defaultChoose = view.findViewById(R.id.tv_number_package_5);
            defaultChoose.performClick();
        } else {
            packageOptions.forEach(option -> {
                if(option.getTag() != null && Integer.parseInt(String.valueOf(option.getTag())) == packageCount) {
                    option.performClick();
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a plain dialog in the dim theme; onCreateView supplies its content.
        return new Dialog(requireContext(), R.style.DialogDimTheme);
    }
}
