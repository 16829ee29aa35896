package com.zalsaro.activity;

/** The signed-in user's own profile; its settings are not part of this code. */
public class ProfileSettingActivity extends UserInfoActivity {
}
