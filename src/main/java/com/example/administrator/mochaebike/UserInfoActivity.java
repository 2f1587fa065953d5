/*
 * Pre-fills the name field and the sex buttons from UserBean. On save it writes the trimmed name
 * and the chosen sex back into that same instance, then closes. Nothing is sent to the back end
 * here.
 */
package com.example.administrator.mochaebike;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bean.UserBean;

/**
 * 个人信息: the name and the sex ("1" man, "2" woman) of UserBean; MainActivity shows them on return.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_name;
    private RadioGroup rg_sex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        setTitle("个人信息");
        UserBean userBean = UserBean.getUserBean();
        et_name = (EditText) findViewById(R.id.et_name);
        et_name.setText(userBean.getUsername());
        rg_sex = (RadioGroup) findViewById(R.id.rg_sex);
        // Only "2" selects the woman button; "1" or any other value selects the man button.
        RadioButton sex = (RadioButton) findViewById(userBean.getSex().equals("2") ? R.id.rb_woman : R.id.rb_man);
        sex.setChecked(true);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        UserBean userBean = UserBean.getUserBean();
        userBean.setUsername(et_name.getText().toString().trim());
        // Any checked id other than rb_woman, including none, saves "1".
        userBean.setSex(rg_sex.getCheckedRadioButtonId() == R.id.rb_woman ? "2" : "1");
        finish();
    }
}
