package com.drarobex.main.fragment;

import unnamed.StringDecoder;

public class CircleAPPFragment extends BaseFragment {
    public final static String tag = StringDecoder.decode("", "");

}
