/*
 * Shows one row per marker with a checkbox, maternal and paternal positions, and error fractions,
 * plus a total distance label. Ticking markers, Flip, Split and Reselect All rebuild the grid when
 * the layout changes and ask a PedigreeThread for the map of the ticked markers; the answer comes
 * back through mapResult and fills the rows. The flipped flag records that the row array is
 * reversed from the order it was built in. Requests always go out in that built order, and results
 * are reversed back for display. Improve opens a new window through MakeNewMapThread, and Save
 * writes the map through the pedigree.
 */
package com.solnotec.tmap.improve;

import com.solnotec.tmap.Quitter;
import com.solnotec.tmap.compute.Map;
import com.solnotec.tmap.compute.MarkerPosition;
import com.solnotec.tmap.compute.Pedigree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Component used for displaying a map. 
 */
public class MapComponent extends JComponent implements MapReceivable {
	private JLabel totalDistLabel;
	private MarkerRow[] markers;
	private boolean flipped;
	private Pedigree ped;
	private PedigreeThread pedThr;
	private JPanel mainPanel;
	private JCheckBox splitControl;
	private String name;

	/** Constructor. Takes the pedigree and ordered list of
	 * markers at which to locate the markers. 
	 */
	public MapComponent(Pedigree ped, String[] markerNames, boolean split, String name) {
		this.ped = ped;
		this.pedThr = new PedigreeThread(this, this.ped);
		this.name = name;
		this.mainPanel = new JPanel();

		Box topD = Box.createVerticalBox();
		topD.add(mainPanel);
		topD.add(Box.createGlue());
		setLayout(new BorderLayout());
		totalDistLabel = new JLabel("total distance");
		add(totalDistLabel, BorderLayout.NORTH);
		add(new JScrollPane(topD), BorderLayout.CENTER);

		{
		JPanel buttPanel = new JPanel();
		JButton button;
		add(buttPanel, BorderLayout.SOUTH);

		button = new JButton("Reselect All");
		button.addActionListener(new ReselectAllListener());
		buttPanel.add(button);

		button = new JButton("Improve");
		button.addActionListener(new ImproveListener());
		buttPanel.add(button);

		button = new JButton("Save");
		button.addActionListener(new SaveListener());
		buttPanel.add(button);

		button = new JButton("Flip");
		button.addActionListener(new FlipListener());
		buttPanel.add(button);

		splitControl = new JCheckBox("Split");
		splitControl.setSelected(split);
		splitControl.addActionListener(new SplitListener());
		buttPanel.add(splitControl);
		}

		buildMarkerControls(markerNames);
		buildMainPanel();
		// The first request is made only after the rows exist, because mapResult writes into their
		// labels.
		pedThr.computeMap(markerNames, split);
	}

	/** Method which spawns a new window whose 
	 * content is the component, at a location near point.
	 */
	public void putInNewFrame(Point parentLoc) {
		JFrame frame = new JFrame("Linkage group " + name + " from " + ped.getFilename());
		if (parentLoc != null) {
			// Offsets the new window 50 pixels right and down from the given point.
			frame.setLocation(parentLoc.x + 50, parentLoc.y + 50);
		}
		frame.getContentPane().add(this);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new Quitter());
		frame.setSize(450, 800);
		frame.setVisible(true);
	}

	/** Method which makes the checkbox controls for 
	 * the markers. 
	 */
	private void buildMarkerControls(String[] markerNames) {
		MarkerSwitchListener listener = new MarkerSwitchListener();
		markers = new MarkerRow[markerNames.length];
		for (int i=0; i<markerNames.length; i++) {
			JCheckBox checkbox = new JCheckBox(markerNames[i]);
			checkbox.addActionListener(listener);
			// All markers start ticked, so the first request covers every name.
			checkbox.setSelected(true);
			markers[i] = new MarkerRow(markerNames[i], checkbox);
		}
		flipped = false;
	}

	/** Method which constructs the mainPanel. Requires 
	 * that markers[] (and in particular its JLabel entries)
	 * already exist. 
	 */
	private void buildMainPanel() {
		boolean split = splitControl.isSelected();
		// Unsplit rows hold the checkbox, maternal position and maternal error (3 columns); split
		// adds the paternal position and error (5).
		int cols = 1 + 2 + (split ? 2 : 0);

		mainPanel.setLayout(new GridLayout(markers.length, cols));

		for (int i=0; i<markers.length; i++) {
			mainPanel.add(markers[i].checkBox);
			mainPanel.add(markers[i].posMothField);
			if (split) mainPanel.add(markers[i].posFathField);
			mainPanel.add(markers[i].errorMothField);
			if (split) mainPanel.add(markers[i].errorFathField);
		}

		// Capping the maximum height at the preferred height lets the glue below take spare space
		// instead of stretching the rows.
		Dimension dim = mainPanel.getMaximumSize();
		dim.height = mainPanel.getPreferredSize().height;
		mainPanel.setMaximumSize(dim);
		mainPanel.revalidate();
	}

	/** Method which gets the selected marker names. 
	 */
	private String[] getMarkerNames() {
		ArrayList list = new ArrayList();
		for (int i=0; i<markers.length; i++) {
			if (markers[i].checkBox.isSelected()) {
				list.add(markers[i].name);
			}
		}
		// Names come in the current display order, which is reversed while flipped.
		return (String[]) list.toArray(new String[0]);
	}

	public void mapResult(Map result) {
		int prpos;
		NumberFormat nf;
		NumberFormat pfrac;
		double totalDist;
		double totalDistF;

		nf = NumberFormat.getInstance();
		pfrac = NumberFormat.getPercentInstance();

		if (flipped) {
			// Requests are sent in built order, so the result is reversed to line up with the
			// flipped rows.
			result = result.reverse();
		}

		if (result.markers.length > 0) {			
			// The total is read from the last entry's maternal and paternal positions.
			totalDist = result.markers[result.markers.length - 1].posMoth;
			totalDistF = result.markers[result.markers.length - 1].posFath;
		} else {
			totalDist = totalDistF = 0;
		}

		prpos = 0;
		nf.setMaximumFractionDigits(1);
		pfrac.setMaximumFractionDigits(1);
		for (int i=0; i<markers.length; i++) {
			// The result lists only the ticked markers, in row order, so one pointer walks it.
			// With rows A, B, C and B unticked, the result is A, C: A matches and prpos becomes 1,
			// B does not match C and shows "--", and C matches.
			if (prpos < result.markers.length &&
					markers[i].name.equals(result.markers[prpos].name)) {
				MarkerPosition mp;
				mp = result.markers[prpos];
				markers[i].posMothField.setText(nf.format(mp.posMoth));
				markers[i].posFathField.setText(nf.format(mp.posFath));
				markers[i].errorMothField.setText(pfrac.format(mp.errorMoth));
				markers[i].errorFathField.setText(pfrac.format(mp.errorFath));
				prpos++;
			} else { 
				markers[i].posMothField.setText("--");
				markers[i].posFathField.setText("--");
				markers[i].errorMothField.setText("--");
				markers[i].errorFathField.setText("--");
			}
		}

		String totalDistString = "total distance = " + nf.format(totalDist);
		// When the two totals differ, both are shown, as in "total distance = 12.5/14".
		if (totalDist != totalDistF) {
			totalDistString += "/" + nf.format(totalDistF);
		}

		totalDistLabel.setText(totalDistString);
	}

	/** Method called by the MarkerSwitchListener, et al. to 
	 * recompute the map.
	 */
	private void recomputeMap() {
		String[] markerNames;
		
		markerNames = getMarkerNames();
		if (flipped) {
			// Reverses in place by swapping ends toward the middle, so a request made while
			// flipped uses the built order and shares cache entries with the unflipped view.
			for (int j=0, i=markerNames.length-1; j<i; j++, i--) {
				String tmp;
				tmp = markerNames[j];
				markerNames[j] = markerNames[i];
				markerNames[i] = tmp; 
			}
		}

		pedThr.computeMap(markerNames, splitControl.isSelected());
	}

	/**
	 * All four labels exist even when not split, so mapResult can fill the paternal ones whether
	 * or not they are on screen.
	 */
	private class MarkerRow {
		String name;
		JCheckBox checkBox;
		JLabel posMothField;
		JLabel posFathField;
		JLabel errorMothField;
		JLabel errorFathField;

		public MarkerRow(String name, JCheckBox checkBox) {
			this.name = name;
			this.checkBox = checkBox;
			this.posMothField = new JLabel("");
			this.posFathField = new JLabel("");
			this.errorMothField = new JLabel("");
			this.errorFathField = new JLabel("");
		}
	}

	private class MarkerSwitchListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			recomputeMap();
		}
	}
	
	private class ImproveListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String[] markerNames;
			boolean split;

			markerNames = getMarkerNames();
			split = splitControl.isSelected();

			// Passes names in display order, without the flip reversal done in recomputeMap.
			new MakeNewMapThread(ped, markerNames, split, MapComponent.this.getLocationOnScreen(), true, name);
		}
	}

	private class SaveListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("Choose save location");
			if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
				// Like Improve, Save uses the display order of the ticked names.
				ped.writeMap(getMarkerNames(), splitControl.isSelected(), chooser.getSelectedFile());
			}
		}
	}

	private class ReselectAllListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			for (int i=0; i<markers.length; i++) {
				markers[i].checkBox.setSelected(true);
			}
			// One recompute is requested after every box is ticked.
			recomputeMap();
		}
	}

	private class FlipListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Reversing the rows changes the order of components in the grid, so the panel is
			// emptied and rebuilt before the new request.
			for (int j=0, i=markers.length-1; j<i; j++, i--) {
				MarkerRow v;
				v = markers[j];
				markers[j] = markers[i];
				markers[i] = v; 
			}
			flipped = !flipped;

			mainPanel.removeAll();
			buildMainPanel();
			recomputeMap();
		}
	}

	private class SplitListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Split changes the column count, so the grid is rebuilt before recomputing.
			mainPanel.removeAll();
			buildMainPanel();
			recomputeMap();
		}
	}
}
