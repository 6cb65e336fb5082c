package example;

import java.util.concurrent.Callable;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class HelloController {

    @RequestMapping("/hello/{name}")
    @ResponseBody
    public String hello(@PathVariable("name") String name) {
        return "hello " + name + "\n";
    }

    @RequestMapping("/async/{name}")
    @ResponseBody
    public Callable<String> async(@PathVariable("name") final String name) {
        return () -> "async " + name + "\n";
    }
}
