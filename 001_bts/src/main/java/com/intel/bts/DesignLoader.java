/*
 * Loads a design file through design_load while a small window shows an indeterminate progress
 * bar. loadDesign runs the command on a background Task thread and blocks in showAndWait until the
 * task's success handler closes the window, then returns the reply stored in result. A
 * single-thread scheduler keeps resetting the bar to indeterminate until that handler shuts it
 * down.
 */
package com.intel.bts;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class DesignLoader {
	private final String designFilePath;
	private final ClientApp clientApp;

	public DesignLoader(ClientApp capp, String filePath) {
		this.clientApp = capp;
		this.designFilePath = filePath;
	}

	private void doLoadDesign() {
		try {
	        File designFile = new File(this.designFilePath);
			// The absolute path has backslashes turned into forward slashes and is wrapped in
			// double quotes, e.g. C:\d\x.sof becomes "C:/d/x.sof".
			String resp = clientApp.runCmd(String.format("design_load \"%s\"", designFile.getAbsolutePath().replaceAll("\\\\", "/")));
			AppMain.myLogger.info(String.format("design_load %s%nResult: %s", this.designFilePath, resp));
			// A reply starting with "error", or an IOException, leaves result unchanged, so
			// loadDesign returns null unless a value was stored earlier.
			if(!resp.matches("error.*")) {
				result = resp;
			}
		} catch(IOException ex) {
			AppMain.myLogger.severe(ex.toString());
		}
	}

	public String loadDesign()
	{
		stage = new Stage();
		pb = new ProgressBar();
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				doLoadDesign();
				return null;
			}
		};
		// doLoadDesign catches IOException itself, so the task normally succeeds and this handler
		// is what closes the window.
		task.setOnSucceeded((WorkerStateEvent event) -> {
			pb.progressProperty().unbind();
			pb.setProgress(1);
			exec.shutdown();
			Platform.runLater(() -> {
				stage.close();
			});
		});
        pb.progressProperty().unbind();
        pb.progressProperty().bind(task.progressProperty());
		StackPane root = new StackPane();
		root.getChildren().add(pb);
		Scene scene = new Scene(root, 300, 120);
        scene.getStylesheets().add(getClass().getResource("css/ControlStyle.css").toExternalForm());
		stage.setScene(scene);
		stage.setTitle("Loading design..");

		// Keeps the progress bar in indeterminate mode while loading
		class StatusChecker implements Runnable {
			@Override
			public void run() {
				pb.setProgress(-1);
			}
	     }

		exec = new ScheduledThreadPoolExecutor(1);
		// Repeats every second from time 0 until exec.shutdown() in the success handler.
		exec.scheduleWithFixedDelay(new StatusChecker(), 0, 1000, TimeUnit.MILLISECONDS);
		Thread thread = new Thread(task);
		thread.start();
		// JavaFX requires showAndWait on the application thread; it blocks until stage.close()
		// runs.
		stage.showAndWait();
		return result;
	}

	private String result = null;
	private Stage stage = null;
	private ProgressBar pb = null;
	private ScheduledThreadPoolExecutor exec;
}
