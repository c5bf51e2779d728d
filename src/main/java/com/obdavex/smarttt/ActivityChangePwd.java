/*
 * Change-password screen. onCreate pre-fills the user field with the stored phone number. The OK
 * button runs validateInput, then sends the phone number and the old and new passwords through the
 * inherited sendRequest. onResponse handles the reply; on success the new password is written to
 * the user_center preferences and the screen closes.
 */
package com.obdavex.smarttt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.smart.device.AccountUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ActivityChangePwd extends ActivityCommon {
	
	private final String tag = "smarttt.ActivityUserCenter";
	private final String newPasswordKey = "new_password";

	/**
	 * Request command; replies are matched against changePwdResultCommand.
	 */
	private final int changePwdCommand = 1222;
	private final int changePwdResultCommand = 1224;

	private EditText userNameEdit;
	private EditText oldPwdEdit;
	private EditText newPwdEdit;//不能小于6个字符 
	private EditText newPwdAgainEdit;
	private Button okButton;
	
	
	/**
	 * Status 1 saves the new password locally and closes the screen. 0 shows the timeout text and
	 * 2 the change error. Any other status leaves the message id at 0 and shows nothing.
	 */
	@Override
	public void onResponse(int command, JSONObject data) {
		//修改密码请求返回
		if (command == changePwdResultCommand) {
			int flag = 0;
			switch (data.optInt("status")) {
			case 0:
				flag =R.string.time_out ;
				break;
			case 1:
				flag = R.string.success;
				// savePassword reads the new-password field as it stands when the reply arrives.
				savePassword();
				finish();
				break;
			case 2:
				flag =R.string.error_change_pwd ;
				break;
			default:
				break;
			}
			
			if (flag != 0) {
				Toast.makeText(this, flag, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onClick(View v) {

		if (v== okButton) {
			if (validateInput()) {
				 try {
				      JSONObject data = new JSONObject();
				      // The phone number is taken from the editable field, which onCreate only
				      // pre-fills.
				      data.put("phone_number", userNameEdit.getText().toString());
				      data.put("password", oldPwdEdit.getText().toString());
				      data.put(newPasswordKey, newPwdEdit.getText().toString());
				      sendRequest(changePwdCommand, data, R.string.progress_change_pwd);
				    }
				    catch (JSONException localJSONException) {
				      localJSONException.printStackTrace();
				    }
			}
		}
		super.onClick(v);
	}
		
	
	/**
	 * 输入项校验
	 */
	public boolean validateInput(){
		// The length error shows when the new password is five characters or fewer.
		// Otherwise the two new-password fields are compared.
		boolean flag= true;
		if (newPwdEdit.getText().toString().length()<=5) {
			Toast.makeText(this, R.string.pwd_len_error, Toast.LENGTH_SHORT).show();
			flag =false;
		}
		else if(newPwdEdit.getText().toString().compareTo(newPwdAgainEdit.getText().toString())!=0){
			Toast.makeText(this, R.string.error_new_pwd_not_compare, Toast.LENGTH_SHORT).show();
			flag = false;
		}
		return flag;
	}
	
	/**
	 * 修改成功后把新密码存到SharedPreferences中
	 */
	public void savePassword(){
		// write the password to shared preferences
	    SharedPreferences preferences = getSharedPreferences("user_center", MODE_PRIVATE);
	    SharedPreferences.Editor editor = preferences.edit();
	    editor.putString("password", newPwdEdit.getText().toString());
	    // commit writes the change before returning.
	    editor.commit();
	    
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayoutWithNav(R.layout.change_pwd);
		
		setRightButton(0);
		setTitle(R.string.change_pwd);
		
		//初始化控件
		userNameEdit = (EditText) findViewById(R.id.user_name);
		userNameEdit.setText(AccountUtil.getPhoneNumber(this));
		oldPwdEdit = (EditText) findViewById(R.id.old_pwd);
		newPwdEdit = (EditText) findViewById(R.id.new_pwd);
		newPwdAgainEdit = (EditText) findViewById(R.id.new_pwd_again);
		okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		
	}
	
	
}
