/*
 * Starts the JavaFX client. It builds a ClientApp, which launches and connects to a system-console
 * server, before loading ClientView.fxml, then hands that ClientApp to the view controller through
 * postInit and shows the window. Closing the window tears down the ClientApp, closes the shared
 * logger's handlers and exits the JVM.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class AppMain extends Application {
  
    private Scene scene;
    private ClientApp clientApp;
    public static final Logger myLogger = MyLogger.getInstance(false);
  
    public static void main(String[] args){
        launch(args);
    }
    

    @Override
    public void start(Stage stage) throws Exception {
        // Must run before the view is loaded so that clientApp is set when postInit receives it.
        // Failures are only logged: postInit then gets null if construction failed, or an
        // unconnected client if connect failed.
        initConnection();  

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ClientView.fxml")); 
        Parent root = fxmlLoader.load();
        scene = new Scene (root);
        ClientViewController controller = fxmlLoader.getController();
		controller.postInit(clientApp);
		
        stage.setScene(scene);
        stage.setTitle("System Console Client");
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("res/Quartus_prime_small_icon.png")));
        
        // Sends the close request through windowClosing so the server process is stopped before
        // exit.
        stage.setOnCloseRequest(evt -> windowClosing(evt));  

        stage.show();
    }

    public void initConnection(){
        try{
            clientApp = new ClientApp();
            clientApp.connect();
        }catch(IOException ex){
            myLogger.severe(ex.toString());
        }
	}

    // Window is closing
  	private void windowClosing(WindowEvent evt)
    {
        myLogger.info("Application Window Closing...");
  	    try{
            // clientApp is null when construction failed in initConnection. Logger handlers are
            // closed only in this non-null branch.
            if (null != clientApp) {
                clientApp.tearDown();
                for (Handler h : myLogger.getHandlers()) {
                    h.close();
                }
            }
        }catch(IOException ex){
            myLogger.severe(ex.toString());
        }
        // Also reached after an IOException from teardown has been logged.
        System.exit(0); 
    }

    
}
