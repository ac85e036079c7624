package com.borland.jbuilder.unittest;

import junit.framework.TestCase;

/**
 * A Test Case that always throws the given Throwable
 */
class ThrowingTestCase extends TestCase{
    private final Throwable cause;
    /**
     * Running the test rethrows the stored throwable, so the runner reports it against this test.
     */
    protected void runTest() throws Throwable {
        throw cause;
    }

    ThrowingTestCase(Throwable cause,String name) {
      super(name);
      this.cause=cause;
    }
}
