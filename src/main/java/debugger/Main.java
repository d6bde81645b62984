/*
 * Opens the debugger window on the Swing thread with one GLWT20Module attached to its MainPanel,
 * and writes the panel's properties when the window starts closing.
 */
package debugger;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import fenverex.GLWT20Module;

public class Main
{
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(() ->
		{
			JFrame frame = new JFrame("Debugger");
			MainPanel panel = new MainPanel();
			// The instance is not kept; only what its constructor does to the panel is needed.
			new GLWT20Module(panel);
			frame.add(panel);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					panel.saveProperties();
				}
			});
			frame.setSize(900, 600);
			frame.setVisible(true);
		});
	}
}
