/*
 * Exercises the PDF2on1 tool through its static widgets and methods, its window and a separate
 * batch process. Each test writes small PDFs into a temporary folder, with "Page n" printed on
 * page n, and converts them. It then reads the result back with sheets, which checks each sheet's
 * size and which page numbers appear on it. start opens the window once for all tests, so defaults
 * resets its shared static widgets before every test. Paths that open a file dialog go through
 * answer, which runs the job on the event thread and replies to the chooser it shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs under a display (xvfb-run), in Surefire's working folder target/test-run. */
public class PDF2on1Test {
	/**
	 * A fresh folder for each test; runMain also uses it as the child process's working folder.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass public static void start() throws Exception {
		// Removes any settings file left in the working folder, so the window starts from its
		// built-in settings.
		new File("PDF2on1.ini").delete();
		PDF2on1.main(new String[0]);	// the window, with the drop target that main registers
	}

	@Before public void defaults() {
		// Widget state is static and outlives each test; the width 30 and folder trans match what
		// readini falls back to when no file exists.
		PDF2on1.rbauto.setSelected(true);
		PDF2on1.cbfirst.setSelected(false);
		PDF2on1.cbframe.setSelected(false);
		PDF2on1.cbsave.setSelected(false);
		PDF2on1.tfw.setText("30");
		PDF2on1.tfp.setText("trans");
	}

	// A PDF whose pages carry their page number as text.
	File pdf(String name, int pages, Rectangle size) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Document d = new Document(size);
		PdfWriter.getInstance(d, new FileOutputStream(f));
		d.open();
		for (int i = 1; i <= pages; i++) {
			d.newPage();
			// Each page holds "Page i", the text that sheets searches for.
			d.add(new Paragraph("Page " + i));
		}
		d.close();
		return f;
	}

	// Checks the sheet size and which pages stand on each sheet, e.g. "1 2", "3".
	static PdfReader sheets(File f, float w, float h, String... pages) throws Exception {
		PdfReader r = new PdfReader(f.getPath());
		// One string per expected sheet, so the sheet count must match exactly.
		assertEquals(pages.length, r.getNumberOfPages());
		for (int i = 1; i <= pages.length; i++) {
			// Example: two A4 pages (595 x 842) side by side with the 30 gap give 595 + 30 + 595 =
			// 1220 by 842.
			assertEquals(w, r.getPageSize(i).getWidth(), 0.01);
			assertEquals(h, r.getPageSize(i).getHeight(), 0.01);
			String text = new PdfTextExtractor(r).getTextFromPage(i);
			// Checks page numbers 1 to 5 both ways: listed pages must appear and unlisted ones
			// must not; no test input has more than five pages.
			for (int p = 1; p <= 5; p++)
				assertEquals("sheet " + i + " page " + p, Arrays.asList(pages[i - 1].split(" ")).contains("" + p), text.contains("Page " + p));
		}
		return r;
	}

	int runMain(String... args) throws Exception {
		// Starts a new JVM on this test's class path, so main runs its command-line path apart
		// from the window opened by start.
		String[] cmd = { new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), "PDF2on1" };
		String[] all = Arrays.copyOf(cmd, cmd.length + args.length);
		System.arraycopy(args, 0, all, cmd.length, args.length);
		// The child runs in the temporary folder, so relative outputs such as trans/ land there;
		// its exit code is returned for assertion.
		return new ProcessBuilder(all).directory(tmp.getRoot()).inheritIO().start().waitFor();
	}

	// Starts a job on the event thread, answers the file dialog it opens and waits for the job.
	static void answer(Runnable job, Consumer<JFileChooser> reply) throws Exception {
		SwingUtilities.invokeLater(job);
		JFileChooser chooser = null;
		// Polls about every 100 ms, for up to about ten seconds, for a showing dialog whose
		// content pane starts with a file chooser; if none appears, c stays null and the reply
		// fails.
		for (int i = 0; chooser == null && i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser)
					chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
		}
		JFileChooser c = chooser;
		// The reply runs on the event thread, where Swing components must be handled.
		SwingUtilities.invokeAndWait(() -> reply.accept(c));
		// This empty task is queued behind the job, so it returns only after the job's runnable
		// has finished and its output can be checked.
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test public void batchWithInputAndOutput() throws Exception {
		File in = pdf("in.pdf", 5, PageSize.A4);
		assertEquals(0, runMain(in.getPath(), "out.pdf"));
		// Five pages make three sheets; page 5 stands alone on the last one.
		sheets(new File(tmp.getRoot(), "out.pdf"), 1220, 842, "1 2", "3 4", "5");
	}

	@Test public void batchWithInputOnly() throws Exception {
		File in = pdf("in.pdf", 2, PageSize.A4);
		assertEquals(0, runMain(in.getPath()));
		sheets(new File(tmp.getRoot(), "trans/in.pdf"), 1220, 842, "1 2");
		assertEquals(0, runMain(in.getPath()));
		// The second run finds trans/in.pdf taken and writes in2.pdf instead.
		sheets(new File(tmp.getRoot(), "trans/in2.pdf"), 1220, 842, "1 2");
	}

	@Test public void openButtonConvertsChosenFile() throws Exception {
		File in = pdf("in.pdf", 3, PageSize.A4);
		answer(PDF2on1.button1::doClick, c -> { c.setSelectedFile(in); c.approveSelection(); });
		sheets(new File(tmp.getRoot(), "trans/in.pdf"), 1220, 842, "1 2", "3");
		// The bar ends at 3 for three input pages; cpath becomes the chosen file's folder.
		assertEquals(3, PDF2on1.pbar.getValue());
		assertEquals(tmp.getRoot(), PDF2on1.cpath);
	}

	@Test public void dropConvertsEachFile() throws Exception {
		File a = pdf("a.pdf", 2, PageSize.A4), b = pdf("b.pdf", 1, PageSize.A4);
		Transferable files = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
			public boolean isDataFlavorSupported(DataFlavor f) { return f.isFlavorJavaFileListType(); }
			public Object getTransferData(DataFlavor f) { return Arrays.asList(a, b); }
		};
		DropTarget target = PDF2on1.button1.getDropTarget();
		// The event subclass hands over the fake file list without a real drag, and each listed
		// file is converted in turn.
		SwingUtilities.invokeAndWait(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public Transferable getTransferable() { return files; }
		}));
		sheets(new File(tmp.getRoot(), "trans/a.pdf"), 1220, 842, "1 2");
		sheets(new File(tmp.getRoot(), "trans/b.pdf"), 1220, 842, "1");
	}

	@Test public void settingsAreSavedAndReadBack() throws Exception {
		PDF2on1.rbud.setSelected(true);
		PDF2on1.cbsave.setSelected(true);
		PDF2on1.cbfirst.setSelected(true);
		PDF2on1.cbframe.setSelected(true);
		PDF2on1.tfw.setText("12");
		PDF2on1.tfp.setText("out");
		// button2 writes PDF2on1.ini into the working folder; the delete check further down relies
		// on that file existing.
		SwingUtilities.invokeAndWait(PDF2on1.button2::doClick);
		defaults();
		PDF2on1.cbfirst.setSelected(true);
		PDF2on1.readini();
		assertTrue(PDF2on1.rbud.isSelected() && PDF2on1.cbsave.isSelected() && PDF2on1.cbfirst.isSelected() && PDF2on1.cbframe.isSelected());
		assertEquals("12", PDF2on1.cwidth);
		assertEquals("out", PDF2on1.fpath);

		defaults();
		SwingUtilities.invokeAndWait(PDF2on1.button2::doClick);
		// Setting cbfirst before reading shows that readini also turns off boxes saved as off,
		// rather than only turning on the saved ones.
		PDF2on1.cbfirst.setSelected(true);
		PDF2on1.readini();
		assertTrue(PDF2on1.rbauto.isSelected() && !PDF2on1.cbsave.isSelected() && !PDF2on1.cbfirst.isSelected() && !PDF2on1.cbframe.isSelected());

		assertTrue(new File("PDF2on1.ini").delete());
		// With no file, readini falls back to trans and 30.
		PDF2on1.readini();
		assertEquals("trans", PDF2on1.fpath);
		assertEquals("30", PDF2on1.cwidth);
	}

	@Test public void layout() throws Exception {
		File land = pdf("land.pdf", 2, new Rectangle(842, 595)), out = new File(tmp.getRoot(), "out.pdf");
		// Landscape 842 x 595 pages are stacked: 595 + 30 + 595 = 1220 high, and page 1 is moved
		// up by 595 + 30 = 625.
		PDF2on1.twoOnOne(land.getPath(), out.getPath());	// auto, landscape: stacked, page 1 on top
		assertTrue(new String(sheets(out, 842, 1220, "1 2").getPageContent(1)).contains("1 0 0 1 0 625 cm /Xf1"));

		PDF2on1.rbud.setSelected(true);
		PDF2on1.cbframe.setSelected(true);
		// rbud stacks even portrait A4 pages, giving 842 + 30 + 842 = 1714; cbframe adds a
		// rectangle round each page, at y 872 = 842 + 30 and at y 0.
		PDF2on1.twoOnOne(pdf("in.pdf", 2, PageSize.A4).getPath(), out.getPath());
		String content = new String(sheets(out, 595, 1714, "1 2").getPageContent(1));
		assertTrue(content.contains("0 872 595 842 re") && content.contains("0 0 595 842 re"));

		PDF2on1.rbauto.setSelected(true);
		PDF2on1.cbfirst.setSelected(true);
		// cbfirst puts page 1 on a sheet by itself and pairs the rest, so four pages give "1", "2
		// 3", "4".
		PDF2on1.twoOnOne(pdf("four.pdf", 4, PageSize.A4).getPath(), out.getPath());
		sheets(out, 1220, 842, "1", "2 3", "4");
	}

	@Test public void savePlace() throws Exception {
		File in = pdf("a.pdf", 1, PageSize.A4);
		new File(tmp.getRoot(), "trans").mkdir();
		new File(tmp.getRoot(), "trans/a.pdf").createNewFile();
		new File(tmp.getRoot(), "trans/a2.pdf").createNewFile();
		// saveTo appends 2 until the name is free: a.pdf and a2.pdf are taken, so a22.pdf; it only
		// returns the path, and trans still holds three files at the end.
		assertEquals(new File(tmp.getRoot(), "trans/a22.pdf").getPath(), PDF2on1.saveTo(in.getPath()));
		new File(tmp.getRoot(), "trans/B.PDF").createNewFile();
		// B.PDF is taken, so B2.pdf, with a lower-case extension.
		assertEquals(new File(tmp.getRoot(), "trans/B2.pdf").getPath(), PDF2on1.saveTo(new File(tmp.getRoot(), "B.PDF").getPath()));

		PDF2on1.tfp.setText("out" + File.separator);
		// A folder text ending in a separator still gives a single separator before the name.
		assertEquals(tmp.getRoot() + File.separator + "out" + File.separator + "a.pdf", PDF2on1.saveTo(in.getPath()));

		PDF2on1.cbsave.setSelected(true);
		// With cbsave on, saveTo opens a file chooser, and cancelling it writes nothing.
		answer(() -> PDF2on1.twoOnOne(in.getPath(), PDF2on1.saveTo(in.getPath())), JFileChooser::cancelSelection);
		assertEquals(Arrays.asList("a.pdf", "out", "trans"), Arrays.asList(tmp.getRoot().list()).stream().sorted().toList());
		assertEquals(3, new File(tmp.getRoot(), "trans").list().length);
	}
}
