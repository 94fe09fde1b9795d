package editor

import androidx.compose.ui.text.input.TextFieldValue

/** Takes a change the text field reports into the editor's value. */
object SelectionMerger {
    /**
     * The value to store for [new]: a change of the text is taken whole; a change that leaves the
     * text as it was only moves the selection and composition of [old], so the stored text stays
     * the same instance and whatever is kept for it stays valid.
     */
    fun merge(old: TextFieldValue, new: TextFieldValue): TextFieldValue =
        if (new.text != old.text) new else old.copy(selection = new.selection, composition = new.composition)
}
