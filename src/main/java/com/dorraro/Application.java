/*
 * Desktop entry point: main hands this Spring Boot class and RunUploaderView to launchApp from the
 * JavaFX support library, which starts both.
 */
package com.dorraro;

import com.dorraro.view.RunUploaderView;

import de.felixroske.jfxsupport.AbstractJavaFxApplicationSupport;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Application extends AbstractJavaFxApplicationSupport {

    public static void main(String[] args) {
        launchApp(Application.class, RunUploaderView.class, args);
    }
}
