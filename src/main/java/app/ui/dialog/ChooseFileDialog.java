/*
 * Shows a modal dialog where the user picks one download size and one upload size from six options
 * each, then reports both numbers to a listener. Each option's click handler parses its tag into a
 * size, and updateSelection then shows only the images whose tags match the chosen options' view
 * names. When the view is created, one option per group is clicked: either the one whose tag
 * equals a preset size or a fixed default. Confirming sends onSelected, and destroying the
 * fragment later sends onClosed.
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

import androidx.fragment.app.DialogFragment;

import app.util.ViewUtils;

import com.telnelix.mobiqos.R;

import java.util.ArrayList;

public class ChooseFileDialog extends DialogFragment {
    private String buttonText = null;
    /**
     * Zero means no size was preset; onViewCreated then clicks the default option instead.
     */
    private int downloadSize = 0;
    private int uploadSize = 0;
    private ArrayList<TextView> downloadOptions = new ArrayList<>();
    private ArrayList<TextView> uploadOptions = new ArrayList<>();
    private FrameLayout contentLayout = null;
    /**
     * Last clicked option in each group; their view names decide which images stay visible.
     */
    private TextView downloadLabel;
    private TextView uploadLabel;

    public interface Listener {
        void onSelected(int downloadSize, int uploadSize);
        void onClosed();
    }

    private Listener callback;

    /**
     * For the system, which re-creates the dialog without its listener; onCreate then closes it.
     */
    public ChooseFileDialog() {
    }

    public ChooseFileDialog(Listener callback) {
        this.callback = callback;
    }

    /**
     * Any view name containing download sets the download size, and every other option sets the
     * upload size. The tag must be a string holding an integer, so a tag of "5" stores 5, while a
     * missing or non-numeric tag throws on click.
     */
    private void bindOption(TextView optionBtn) {
        optionBtn.setOnClickListener(view -> {
            if(ViewUtils.getViewName(optionBtn).contains("download")) {
                downloadSize = Integer.parseInt((String)optionBtn.getTag());
                downloadLabel = optionBtn;
            } else {
                uploadSize = Integer.parseInt((String)optionBtn.getTag());
                uploadLabel = optionBtn;
            }
            updateSelection();
        });
    }

    // Shows only the children whose tag matches the selected download or upload option
    private void updateSelection() {
        ViewUtils.forEachImage(contentLayout, view2 -> {
            // Each image is hidden first and shown again only on a match, so images of earlier
            // choices disappear; an image without a tag throws here.
            view2.setVisibility(View.GONE);
            if(view2.getTag().toString().equals(ViewUtils.getViewName(downloadLabel)) || view2.getTag().toString().equals(ViewUtils.getViewName(uploadLabel))) {
                view2.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Chainable; call before the dialog is shown. A size that matches no option's tag clicks
     * nothing, yet confirm still reports that size.
     */
    public ChooseFileDialog setDownloadSize(int size) { this.downloadSize = size; return this; }
    public ChooseFileDialog setUploadSize(int size) { this.uploadSize = size; return this; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_file, container, true);
        if(getDialog() != null) {
            // Done in onCreateView, before the fragment sets this view as the dialog's content, as
            // requestWindowFeature requires.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCancelable(false); // Disable cancelling the dialog
            getDialog().setCanceledOnTouchOutside(false); // Disable touch outside to close
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The confirm handler calls the listener with no null check, so a dialog without one is
        // closed at once.
        if (callback == null) dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destruction, so after confirm the listener gets onSelected first and
        // onClosed later.
        if (callback != null) callback.onClosed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.contentLayout = view.findViewById(R.id.g_view_dialog);
        Button confirmBtn = view.findViewById(R.id.btnPositive);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onSelected(ChooseFileDialog.this.downloadSize, ChooseFileDialog.this.uploadSize);
                if(getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });

        if(buttonText != null) confirmBtn.setText(buttonText);
        downloadOptions.add(view.findViewById(R.id.tv_download_1m));
        downloadOptions.add(view.findViewById(R.id.tv_download_2m));
        downloadOptions.add(view.findViewById(R.id.tv_download_5m));
        downloadOptions.add(view.findViewById(R.id.tv_download_10m));
        downloadOptions.add(view.findViewById(R.id.tv_download_50m));
        downloadOptions.add(view.findViewById(R.id.tv_download_100m));
        // Handlers must be bound before the preselection below, since performClick only stores a
        // size through them.
        downloadOptions.forEach(this::bindOption);

        uploadOptions.add(view.findViewById(R.id.tv_upload_1m));
        uploadOptions.add(view.findViewById(R.id.tv_upload_2m));
        uploadOptions.add(view.findViewById(R.id.tv_upload_5m));
        uploadOptions.add(view.findViewById(R.id.tv_upload_10m));
        uploadOptions.add(view.findViewById(R.id.tv_upload_50m));
        uploadOptions.add(view.findViewById(R.id.tv_upload_100m));
        uploadOptions.forEach(this::bindOption);

        // With no preset, the 2m download and 1m upload views are clicked; after
        // setDownloadSize(5), the download option tagged 5 is clicked instead.
        if(downloadSize == 0) {
            TextView defaultChoose = view.findViewById(R.id.tv_download_2m);
            defaultChoose.performClick();
        } else {
            downloadOptions.forEach(option -> {
                // Options without a tag are skipped rather than parsed; if two tags match, both
                // are clicked and the later one wins.
                if(option.getTag() != null && Integer.parseInt(String.valueOf(option.getTag())) == downloadSize) {
                    option.performClick();
                }
            });
        }

        if(uploadSize == 0) {
            TextView defaultChoose = view.findViewById(R.id.tv_upload_1m);
            defaultChoose.performClick();
        } else {
            uploadOptions.forEach(option -> {
                if(option.getTag() != null && Integer.parseInt(String.valueOf(option.getTag())) == uploadSize) {
                    option.performClick();
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireContext(), R.style.DialogDimTheme);
    }
}
