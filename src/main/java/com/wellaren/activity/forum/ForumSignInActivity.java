/*
 * Sign-in screen. On the button tap it reads the two text fields and saves them in the credential
 * store under the module id from the launching intent. It also hands them to the forum client,
 * then finishes with RESULT_OK. The server never checks them here: MainActivity forwards the
 * result, and the account screen signs in when it reloads, where a refused password leaves the
 * guest view.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mapenzi.special.R;
import com.wellaren.activity.BaseActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumState;

/**
 * Takes a user name and password and keeps them for the forum module; the account screen signs
 * in with them when it reloads.
 */
public class ForumSignInActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    private void signIn() {
        ApplicationContext appContext = (ApplicationContext) getApplication();
        // A missing ARG_MODULE_ID extra falls back to 0. getForum creates a state for any id, so
        // the credentials would then be stored under module 0.
        ForumState forum = appContext.forumManager.getForum(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        String username = ((EditText) findViewById(R.id.username)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        appContext.credentialStore.setUsername(forum, username);
        appContext.credentialStore.setPassword(forum, password);
        // Storing alone does not sign in. loadUser uses only the client's in-memory pair, so it
        // must be set here too.
        appContext.forumManager.setCredentials(username, password);
        // OK is returned even for an empty user name or password.
        setResult(RESULT_OK);
        finish();
    }
}
