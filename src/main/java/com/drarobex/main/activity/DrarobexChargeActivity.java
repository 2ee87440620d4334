package com.drarobex.main.activity;

import com.drarobex.main.BaseActivity;

public class DrarobexChargeActivity extends BaseActivity {
}
