package example;

import java.util.concurrent.Callable;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.View;

/**
 * Answers with a View that writes the text, as Spring's message converters need Servlet 3.1 and
 * Resin 4 has 3.0.
 */
@Controller
public class HelloController {

    @RequestMapping("/hello/{name}")
    public View hello(@PathVariable("name") String name) {
        return text("hello " + name);
    }

    @RequestMapping("/async/{name}")
    public Callable<View> async(@PathVariable("name") final String name) {
        return () -> text("async " + name);
    }

    private static View text(String text) {
        return (model, request, response) -> response.getWriter().println(text);
    }
}
