/*
 * Lets the signed-in user change the password. A click on the change button trims the three fields
 * and checks them in a fixed order, showing an alert for the first failure. Only when all pass is
 * the new password posted on a background thread, with the XML reply handled back on the UI
 * thread. Success updates the in-memory user and, when saved login data exists, the stored copy,
 * then closes the screen.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.util.XmlDataHandler;
import com.valtarix.mobietalkie.util.XmlParser;

import net.HttpUtil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

public class ChangePasswordActivity extends Activity implements View.OnClickListener
{
  private TextView oldPasswordView;
  private TextView newPasswordView;
  private TextView confirmView;
  private Button changeButton;
  private String oldPassword;
  private String newPassword;
  private String confirmPassword;

  /**
   * Starting as empty strings keeps the fields non-null before the first click.
   */
  public ChangePasswordActivity()
  {
    oldPassword = "";
    newPassword = "";
    confirmPassword = "";
  }

  /**
   * The message is shown as the dialog title with a single OK button.
   */
  private static void showAlert(Context cxt, String msg)
  {
    DismissClickListener disol = new DismissClickListener();
    new AlertDialog.Builder(cxt).setTitle(msg).setPositiveButton(cxt.getString(R.string.ok), disol).create().show();
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.btn_change_password_change:
      oldPassword = oldPasswordView.getText().toString().trim();
      newPassword = newPasswordView.getText().toString().trim();
      confirmPassword = confirmView.getText().toString().trim();
      boolean pass = true;
      // Checks run in order: old password non-empty, equal to the stored one, new password
      // non-empty, 3 to 30 characters, letters and digits only, then equal to the confirmation;
      // e.g. "ab" stops at the too-short alert and "abc!" at the wrong-format alert.
      if (!("".equals(oldPassword)))
        if (oldPassword.equals(((MainApplication)getApplication()).getCurrentUser().getPassword()))
          if (!("".equals(newPassword)))
            if (newPassword.length() >= 3)
              if (newPassword.length() <= 30)
                if (Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9]*").matcher(newPassword).matches())
                  if (newPassword.equals(confirmPassword))
                    pass = true;
                  else
                  {
                    pass = false;
                    showAlert(this, getString(R.string.changePassword_newPasswordAndPasswordConfirmIsNotSame));
                  }
                else
                {
                  pass = false;
                  showAlert(this, getString(R.string.changePassword_newPasswordIsWrong));
                }
              else
              {
                pass = false;
                showAlert(this, getString(R.string.changePassword_newPasswordIsLong));
              }
            else
            {
              pass = false;
              showAlert(this, getString(R.string.changePassword_newPasswordIsShort));
            }
          else
          {
            pass = false;
            showAlert(this, getString(R.string.changePassword_newPasswordIsNull));
          }
        else
        {
          pass = false;
          showAlert(this, getString(R.string.changePassword_oldPasswordIsWrong));
        }
      else
      {
        pass = false;
        showAlert(this, getString(R.string.changePassword_oldPasswordIsNull));
      }
      if (pass)
      {
        // The anonymous thread below captures this map, so it must not be reassigned.
        HashMap params = new HashMap();
        params.put("address", "editpassword.do");
        params.put("username", ((MainApplication)getApplication()).getCurrentUser().getUsername());
        params.put("password", newPassword);
        new Thread() {
          @Override
          public void run() {
        // The request runs on this worker thread; toasts, the password update and finish need the
        // UI thread, hence runOnUiThread.
        final String response = HttpUtil.postForm(params);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
        boolean success = false;
        if (response == null)
        {
          success = false;
          Toast.makeText(ChangePasswordActivity.this, getString(R.string.login_servererror), Toast.LENGTH_SHORT).show();
        }
        else
        {
          StringReader reader = new StringReader(response);
          InputSource xmlSource = new InputSource(reader);
          XmlParser xmlParser = new XmlParser(xmlSource, new XmlDataHandler());
          String result = xmlParser.getResult();
          // Only the exact result "success" counts; any other reply leaves the screen open with no
          // message.
          if (result.compareTo("success") == 0)
          {
            success = true;
            Toast.makeText(ChangePasswordActivity.this, getString(R.string.userprofile_done), Toast.LENGTH_SHORT).show();
          }
          else
          {
            success = false;
          }
        }
      // The in-memory password changes only after the server confirms, so a failed request keeps
      // the old one locally.
      if (!(success))
        return;
      ((MainApplication)getApplication()).getCurrentUser().setPassword(newPassword);
      // auto-login keeps working with the new password
      if (ClientSession.loadLoginInfo(ChangePasswordActivity.this))
        ClientSession.saveLoginInfo(true, ChangePasswordActivity.this);

      // The screen closes only after a successful change.
      finish();
          }
        });
          }
        }.start();
      }
	    break;

    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ClientSession.appContext = this;
    setContentView(R.layout.changepassword);
    oldPasswordView = ((TextView)findViewById(R.id.et_change_password_old));
    newPasswordView = ((TextView)findViewById(R.id.et_change_password_new));
    confirmView = ((TextView)findViewById(R.id.et_change_password_new_confirm));
    changeButton = ((Button)findViewById(R.id.btn_change_password_change));
    changeButton.setOnClickListener(this);
  }
}
