package pr.adcda.bilbaora.listeners;

/**
 * Marks an activity that listens to ChooseActionDialogFragment's choices.
 */
public interface ChooseActionListener {
}
