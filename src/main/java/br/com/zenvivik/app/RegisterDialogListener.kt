/*
 * Turns a dialog button click into a call to MainActivity.onDialogClick, passing the six captured
 * text fields first, then the dialog and the clicked button index.
 */
package br.com.zenvivik.app

import android.content.DialogInterface
import android.widget.EditText

internal class RegisterDialogListener(
    private val activity: MainActivity,
    private val name: EditText,
    private val phone: EditText,
    private val email: EditText,
    private val cpf: EditText,
    private val pin: EditText,
    private val confirm: EditText,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) = activity.onDialogClick(name, phone, email, cpf, pin, confirm, di, i)
}
