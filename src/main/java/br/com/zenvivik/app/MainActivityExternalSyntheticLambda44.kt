/*
 * Turns a dialog button click into a call to MainActivity.onDialogClick, passing the six captured
 * text fields first, then the dialog and the clicked button index.
 */
package br.com.zenvivik.app

import android.content.DialogInterface
import android.widget.EditText

internal class MainActivityExternalSyntheticLambda44(
    private val activity: MainActivity,
    private val text1: EditText,
    private val text2: EditText,
    private val text3: EditText,
    private val text4: EditText,
    private val text5: EditText,
    private val text6: EditText,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) = activity.onDialogClick(text1, text2, text3, text4, text5, text6, di, i)
}
