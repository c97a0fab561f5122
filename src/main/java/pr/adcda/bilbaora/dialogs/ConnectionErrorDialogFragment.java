package pr.adcda.bilbaora.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import net.search.engine2.R;
import pr.adcda.bilbaora.utils.ThemeUtils;

/**
 * Fragment for displaying connection error and asking for retry
 */
public final class ConnectionErrorDialogFragment extends DialogFragment {
    /**
     * A class implementing this interface can listen on what options user has chosen
     */
    public interface RetryListener {
        /**
         * Called when user chooses "Retry" and implementation is told to retry the initialization.
         */
        void onRetry();

        /**
         * Called when user cancels all the initialization.
         */
        void onCancel();
    }

    /**
     * Listener of the fragment.
     */
    public RetryListener listener;

    /**
     * Sets the retry listener on which we will call functions once user has chosen
     * @param activity Activity is expected to implement RetryListener interface,
     * which is the interested listener
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host Activity must implement RetryListener. The cast fails at attach time with a
            // clearer message instead of at the first button press.
            this.listener = (RetryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement listener");
        }
    }

    /**
     * Create simple retry / cancel dialog
     * @return The built dialog
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity()));
        // Only the two buttons reach the listener. Dismissing by back press or touching outside
        // calls neither onRetry nor onCancel.
        builder.setTitle(R.string.connection_problem)
                .setMessage(R.string.connection_problem_initializing_app_be_sure_to_have_connection)
                .setPositiveButton(getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onRetry();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onCancel();
                            }
                        });
        return builder.create();
    }
}
