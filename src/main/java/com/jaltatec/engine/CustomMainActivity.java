package com.jaltatec.engine;

import android.os.Bundle;

/**
 * The launcher activity: builds the game layout, then starts the engine and billing.
 */
public class CustomMainActivity extends MainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_gameLayout = new CustomRelativeLayout(this);
        setContentView(m_gameLayout);
        postCreate();
        startIAB();
    }

    @Override
    public String getAppShortName()
    {
        return "engine";
    }

    @Override
    public String getChooseBroswerTip()
    {
        return "Open with";
    }
}
