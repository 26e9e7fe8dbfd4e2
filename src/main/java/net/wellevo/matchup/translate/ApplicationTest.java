/*
 * Instrumentation test case that gives the test runner a plain Application and adds no tests.
 */
package net.wellevo.matchup.translate;

import android.app.Application;
import android.test.ApplicationTestCase;

public class ApplicationTest extends ApplicationTestCase<Application> {
    public ApplicationTest() {
        super(Application.class);
    }
}
