package controllers;

import play.mvc.Controller;

public class Application extends Controller {

    public static void hello() {
        renderText("hello");
    }

    /**
     * Suspends the request for 200 ms, then renders on its resumed pass.
     */
    public static void waitThenHello() {
        await(200, () -> renderText("hello after wait"));
    }
}
