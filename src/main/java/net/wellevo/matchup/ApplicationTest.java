/*
 * Instrumentation test case that creates and checks the default Android Application class.
 */
package net.wellevo.matchup;

import android.app.Application;
import android.test.ApplicationTestCase;

public class ApplicationTest extends ApplicationTestCase<Application> {
    public ApplicationTest() {
        super(Application.class);
    }
}
