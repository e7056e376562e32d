/*
 * Runs a pedigree improve or build away from the event thread, then opens a new map window on the
 * result. The constructor shows a progress dialog and starts the thread itself, so creating the
 * object is all a caller does. When the computation ends, a task on the event thread builds a
 * MapComponent for the same markers and split setting, places it near the parent, and disposes the
 * dialog.
 */
package com.solnotec.tmap.improve;

import com.solnotec.tmap.WorkingDialog;
import com.solnotec.tmap.compute.Pedigree;

import java.awt.EventQueue;
import java.awt.Point;

/** Thread which runs a build or improve, then spawns a new
 * map component on the map produced.
 */
public class MakeNewMapThread implements Runnable {
	private Pedigree ped;
	private String[] markNames;
	private boolean split;
	private Point parentLoc;
	private boolean improve;
	private WorkingDialog working;
	private String name;

	public MakeNewMapThread(
				Pedigree ped, 
				String[] markNames, 
				boolean split, 
				Point parentLoc, 
				boolean improve,
				String name) {

		this.ped = ped;
		this.markNames = markNames;
		this.split = split;
		this.parentLoc = parentLoc;
		this.improve = improve;
		this.working = new WorkingDialog((this.improve ? "Improving" : "Building") + 
			" linkage group " + name + 
			" from " + this.ped.getFilename());
		this.name = name;

		// Every field is assigned before start, and Thread.start guarantees the new thread sees
		// those values.
		new Thread(this).start();
	}

	public void run() {
		if (improve) {
			ped.improve(markNames, split);
		} else {
			ped.build(markNames, split);
		}
		// Swing components are created and shown only on the event thread, so the window work is
		// queued rather than done here.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				MapComponent map = new MapComponent(ped, markNames, split, name);
				map.putInNewFrame(parentLoc);
				working.dispose();
			}
		});
	}
}
