/*
 * Combines each pair of pages in a PDF into one sheet, placed side by side or stacked, using the
 * iText (com.lowagie) classes. Settings live in static Swing controls. readini loads them from
 * PDF2on1.ini before the frame is built, and the settings button writes them back. A source file
 * comes from command-line arguments, the open dialog or a drop on the open button. Its path goes
 * through saveTo to get an output name, then to twoOnOne, which reads the direction, gap, frame
 * and first-page options straight from the controls. readini must run before the constructor,
 * because the two text fields take fpath and cwidth as their initial text.
 */
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The frame is its own ActionListener; actionPerformed tells its two buttons apart by event
 * source.
 */
public class PDF2on1 extends JFrame implements ActionListener{

	//iniパラメータ
	static String fpath, cwidth;
	/**
	 * The constructor puts these three buttons in one ButtonGroup; readini also sets all three
	 * explicitly, so exactly one ends up selected.
	 */
	static JRadioButton rbauto = new JRadioButton("自動", true);	//ページの合体方向
	static JRadioButton rblr = new JRadioButton("左右");
	static JRadioButton rbud = new JRadioButton("上下");
	static JCheckBox cbsave = new JCheckBox("保存先確認");	//保存先の確認をする
	static JCheckBox cbfirst = new JCheckBox("先頭ページ独立");	//先頭ページは対で無くて良い
	static JCheckBox cbframe = new JCheckBox("枠を付ける");

	/**
	 * Folder for the open and save dialogs; an empty path means the chooser's default folder. Only
	 * an approved open dialog updates it.
	 */
	static File cpath = new File("");

	static JButton button1, button2;
	static JTextField tfw, tfp;	//空き幅、保存先
	/**
	 * The maximum is reset to the page count of each file in twoOnOne.
	 */
	static JProgressBar pbar = new JProgressBar(1,100);

	public static void main(String[] args) {
		// Must come before the constructor so fpath and cwidth hold their values when tfw and tfp
		// are created.
		readini();	//ini読み込む
		PDF2on1 lpdf2on = new PDF2on1();
		lpdf2on.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		lpdf2on.setBounds(10, 10, 360, 250);
		lpdf2on.setTitle("PDF 2 on 1");

		// Drug & Drop対応
		new DropTarget(button1, new dtAdapter());

		// バッチ起動のときの引数処理: lpdf2on.jar inputpdf outputpdf or lpdf2on.jar inputpdf
		if(args.length == 2)
		{
			// With two arguments the output path is used as given, with no dialog and no
			// uniqueness check.
			twoOnOne(args[0], args[1]);
			System.exit(0);
		}
		else if(args.length == 1)
		{
			// With one argument, saveTo opens a save dialog if confirmation is on, so the frame is
			// shown first in that case. The program exits even when the dialog is cancelled,
			// because twoOnOne returns at once on an empty path.
			if(cbsave.isSelected())
				lpdf2on.setVisible(true);
		    twoOnOne(args[0], saveTo(args[0]));
			System.exit(0);
		}
		else	//GUI起動
			lpdf2on.setVisible(true);
	}

	/**
	 * Only the Java file-list flavor is handled; each dropped file is converted in turn, and
	 * dropComplete(true) runs in finally even if reading the transfer fails.
	 */
	private static class dtAdapter extends DropTargetAdapter {
	    public void drop(DropTargetDropEvent event) {
	        try {
	            Transferable t = event.getTransferable();
	            DataFlavor flavors[] = t.getTransferDataFlavors();
	            for(int i = 0; i < flavors.length; i++) {
	                if(flavors[i].isFlavorJavaFileListType()) {
	                    event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
	                    List list = (List) t.getTransferData(flavors[i]);
	                    for(int j = 0; j < list.size(); j++) {
	                        File f = (File) list.get(j);
	                        twoOnOne( f.getAbsolutePath(), saveTo( f.getAbsolutePath() ));
	                    }
	                }
	            }
	        } catch(IOException e) {
	            e.printStackTrace();
	        } catch(UnsupportedFlavorException e) {
	            e.printStackTrace();
	        } finally {
	            event.dropComplete(true);
	        }
	    }
	}

    /**
     * Builds seven stacked rows: open button, direction, gap, target folder, check boxes,
     * save-settings button, and progress bar with label.
     */
    PDF2on1(){
    	Panel panel, panel1, panel2, panel3;
    	JLabel label, label1, label2;
     	getContentPane().setLayout(new GridLayout(7, 1));

     	button1 = new JButton("ファイルを開く (またはここにDrug & Drop)");
     	button1.addActionListener(this);
     	getContentPane().add(button1);	//Files open

     	//方向合体指定
     	panel = new Panel();
     	panel.setLayout(new GridLayout(1, 3));

     	label = new JLabel();
    	label.setText("　　ページの合体方向");
    	panel.add(label);
    	panel1 = new Panel();
    	panel1.setLayout(new GridLayout(1, 3));
    	ButtonGroup group = new ButtonGroup();
    	group.add(rbauto);
    	group.add(rblr);
    	group.add(rbud);
    	panel1.add(rbauto);	//auto
    	panel1.add(rblr);	//left-right
    	panel1.add(rbud);	//up-down
     	panel.add(panel1);
 		getContentPane().add(panel);

 		//失われる空きの幅
     	panel2 = new Panel();
     	panel2.setLayout(new GridLayout(1, 2));
     	label1 = new JLabel();
    	label1.setText("　　中間の空きの幅");
     	panel2.add(label1);
     	// Free text here; twoOnOne parses it as a float on every conversion.
     	tfw = new JTextField(cwidth, 15);
     	panel2.add(tfw);
 		getContentPane().add(panel2);

 		//保存先指定
     	panel3 = new Panel();
     	panel3.setLayout(new GridLayout(1, 2));
     	label2 = new JLabel();
    	label2.setText("　　保存先フォルダ");
     	panel3.add(label2);
     	// A folder name taken relative to the source file's folder, not the working directory.
     	tfp = new JTextField(fpath, 64);
     	panel3.add(tfp);
 		getContentPane().add(panel3);

     	//選択
     	panel = new Panel();
     	panel.setLayout(new FlowLayout());
     	panel.add(cbfirst);	//先頭ページ独立するか
     	panel.add(cbframe);	//枠を付ける
     	panel.add(cbsave);	//保存の確認をするか
 		getContentPane().add(panel);
 		
 		//設定の保存ボタン
     	panel = new Panel();
     	panel.setLayout(new FlowLayout());
     	button2 = new JButton("設定保存");
     	button2.addActionListener(this);
    	button2.setPreferredSize(new Dimension(120,20));
 		panel.add(button2);
 		getContentPane().add(panel);
 		
 		// プログレスバーとバージョン表示
     	panel = new Panel();
     	panel.setLayout(new FlowLayout());
 		label = new JLabel();
    	label.setText("   ver. 1.00  by A.Sample 2011/01/26");
    	pbar.setValue(0);
    	pbar.setPreferredSize(new Dimension(120,20));
     	panel.add(pbar);
     	panel.add(label);
    	getContentPane().add(panel);
    }

    // save先のパスを返す
    static String saveTo(String spath){
    	// A path picked in the dialog is returned unchanged, with no exists check and no ".pdf"
    	// added; cancelling returns "", which tells twoOnOne to skip the file.
    	if(cbsave.isSelected()){
    		JFileChooser chooser;
    		if(cpath.getPath().equals(""))
    			chooser = new JFileChooser();
    		else
    			chooser = new JFileChooser(cpath);
    		int returnVal = chooser.showSaveDialog(null);
    		if(returnVal == JFileChooser.APPROVE_OPTION)
    			spath = chooser.getSelectedFile().getPath();
    		else
    			spath = "";
    	}
    	else{	// cbsave = false
    		//ファイル名のみの場合はカレントディレクトリとする
    		if(new File(spath).getParent() == null)
    			spath = new File(".").getAbsoluteFile().getParent() + File.separator + spath;
    		if(!tfp.getText().equals("")){
        		File fori = new File(spath);	//ori-file
        		File fpath = new File(fori.getParent() + File.separator + tfp.getText());
        		// mkdir creates one level only. Example: source /d/a.pdf with folder "trans" gives
        		// /d/trans/a.pdf.
        		if(!fpath.exists()) fpath.mkdir();	//パスを掘る(２階層以上のmkdirsは無視される)
        		// A trailing separator on the folder text is kept as is, so only one separator
        		// ends up between folder and file name.
        		if(tfp.getText().substring(tfp.getText().length()-1).equals(File.separator))
        			spath = fori.getParent() + File.separator + tfp.getText() + fori.getName();
        		else
        			spath = fori.getParent() + File.separator + tfp.getText() + File.separator + fori.getName();
    		}

    		File fcheck = new File(spath);
    		// Appends "2" before ".pdf" until the name is unused, so a.pdf becomes a2.pdf, then
    		// a22.pdf. The name must contain ".pdf" in any case; A.PDF becomes A2.pdf.
    		while (fcheck.exists()){	// 存在チェック & xxxx.pdf→xxxx2.pdf
    			int i = spath.toLowerCase().lastIndexOf(".pdf");
    			spath = spath.substring(0,i) + "2.pdf";
    			fcheck = new File(spath);
    		}
    	}
    	return spath;
    }

    // 2ページを1ページへ
    static void twoOnOne(String ipath, String spath){
    	float width, height;

    	// Parsed before the empty-path check, so a non-numeric gap throws even for a cancelled
    	// save.
    	float gap = Float.valueOf(tfw.getText());	//空き幅
    	boolean framemode = cbframe.isSelected();

    	if(spath.equals("")) return;

    	int direction;
    	if(rbauto.isSelected()) direction = 1;
    	else if(rblr.isSelected()) direction = 2;
    	else direction = 3;

    	try {
	    	PdfReader reader = new PdfReader(ipath);
	        Rectangle pagesize;
	        int n = reader.getNumberOfPages();

	        // Page 1's size sets the layout for every sheet; later pages are placed by the same
	        // offsets whatever their size.
	        pagesize = reader.getPageSize(1);
	        width = pagesize.getWidth();
	        height = pagesize.getHeight();

	        // Landscape pages are stacked and portrait pages go side by side. Example: 595x842
	        // with gap 30 gives direction 2 and a 1220x842 sheet.
	        if(direction == 1)	//自動指定
	        	if(width > height) direction = 3;
	        	else direction = 2;

	        Document document;
	        if(direction == 2)	//左右２ページの合体
	        	document = new Document(new Rectangle(width * 2f + gap, height));
	        else	//上下２ページの合体
	        	document = new Document(new Rectangle(width, height * 2f + gap ));

	        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(spath));
	        document.open();
	        PdfContentByte cb = writer.getDirectContent();

	        PdfImportedPage page1, page2;

	        pbar.setMaximum(n);
 	        pbar.setValue(0);
 	        pbar.paintImmediately(pbar.getVisibleRect());
 	        
	        // i is the 1-based page number and is advanced inside the body; each pass fills one
	        // sheet, with the earlier page at left or top.
	        for (int i = 0; i < n; ) {
	        	document.newPage();
	        	i++;

	        	pbar.setValue(i);
	 	        pbar.paintImmediately(pbar.getVisibleRect());
	        	
	        	page1 = writer.getImportedPage(reader, i);
	        	if(direction == 2){	//left-right
		        	cb.addTemplate(page1, 1f, 0, 0, 1f, 0, 0);
		        	if(framemode){
		        		cb.setLineWidth(1f);
		        		cb.rectangle(0,0,width,height);
		        		cb.stroke();
		        	}
	        	}
	        	else{	//up -down
	        		// PDF coordinates start at the bottom left, so the first page is lifted by
	        		// height+gap to sit above the gap.
	        		cb.addTemplate(page1, 1f, 0, 0, 1f, 0, height+gap);
		        	if(framemode){
		        		cb.setLineWidth(1f);
		        		cb.rectangle(0,height+gap,width,height);
		        		cb.stroke();
		        	}
	        	}
	        	// Leaves the sheet half empty for page 1 when first-page-alone is set, or when no
	        	// page is left. Example: 5 pages with the option give sheets (1), (2,3), (4,5);
	        	// without it (1,2), (3,4), (5).
	        	if((i == 1 && cbfirst.isSelected()) || i >= n)continue;	//冒頭ページバラバラ
	        	i++;	//次のページ
	 	        pbar.setValue(i);
	 	        pbar.paintImmediately(pbar.getVisibleRect());
	        	page2 = writer.getImportedPage(reader, i);
	        	if(direction == 2){
		        	// The right-hand page starts after the first page's width plus the gap; the
		        	// frame rectangle uses the same offset.
		        	cb.addTemplate(page2, 1f, 0, 0, 1f, width+gap, 0);
		        	if(framemode){
		        		cb.setLineWidth(1f);
		        		cb.rectangle(width+gap,0,width,height);
		        		cb.stroke();
		        	}
	        	}
	        	else{
		        	cb.addTemplate(page2, 1f, 0, 0, 1f, 0, 0);
		        	if(framemode){
		        		cb.setLineWidth(1f);
		        		cb.rectangle(0,0,width,height);
		        		cb.stroke();
		        	}
	        	}
	        }
	        // Only here is the combined file completed; an exception before this line skips the
	        // close.
	        document.close();
        }
	    catch (Exception e){
	    	e.printStackTrace();
	    }
    }

    // ファイルオープンと設定保存のイベント処理
    public void actionPerformed(ActionEvent evt){
    	if(evt.getSource().equals(button1)){
    		JFileChooser chooser;
    		if(cpath.getPath().equals(""))
    			chooser = new JFileChooser();
    		else
    			chooser = new JFileChooser(cpath);
    		// The PDF filter is added as a choice; the default all-files filter stays available.
    		chooser.addChoosableFileFilter(new FileNameExtensionFilter("PDF document (*.pdf)", "pdf"));
    		int ret = chooser.showOpenDialog(this);
    		if (ret == JFileChooser.APPROVE_OPTION){
    			// Remembered so later open and save dialogs start in this folder.
    			cpath = chooser.getCurrentDirectory();
    			twoOnOne(chooser.getSelectedFile().getPath(), saveTo(chooser.getSelectedFile().getPath()));
    		}
    	}
    	else if(evt.getSource().equals(button2)){	//パラメータの保存
    		try{
    			// Written to the working directory with CRLF line ends. "first=only" appears only
    			// when checked, and readini clears that box before reading, so the absence of the
    			// key means off.
    			File fw = new File("PDF2on1.ini");
    			FileWriter fwrite = new FileWriter(fw);
    			fwrite.write("[PDF2on1ini]\r\n");
    			fwrite.write("width=" + tfw.getText() + "\r\n");
    			fwrite.write("path=" + tfp.getText() + "\r\n");
    			if(rbauto.isSelected()) fwrite.write("direction=auto\r\n");
    			else if(rblr.isSelected()) fwrite.write("direction=leftRight\r\n");
    			else fwrite.write("direction=upDown\r\n");
    			if(cbsave.isSelected()) fwrite.write("confirm=yes\r\n");
    			else fwrite.write("confirm=no\r\n");
    			if(cbfirst.isSelected()) fwrite.write("first=only\r\n");
    			if(cbframe.isSelected()) fwrite.write("frame=yes\r\n");
    			else fwrite.write("frame=no\r\n");
    			fwrite.close();
    		}
    		catch (IOException e) {
    			// Shows the exception text in an information dialog; nothing else changes.
    			JOptionPane.showMessageDialog(this,e,"設定の保存ができません",JOptionPane.INFORMATION_MESSAGE);
    		}
    	}
    }

    // iniファイルを読み込む
    static void readini(){
        String line;
        try{
            FileReader fr = new FileReader("PDF2on1.ini");
            BufferedReader br = new BufferedReader(fr);
            fpath = "";
            cwidth = "";
            cbfirst.setSelected(false);
            while((line = br.readLine()) != null){	//１行づつ読み出す
                // Skips the five characters of "path=" and trims spaces; "width=" below skips six.
                if(line.indexOf("path=") == 0) fpath = line.substring(5).trim();
                if(line.indexOf("width=") == 0) cwidth = line.substring(6).trim();
                if(line.indexOf("direction=auto") == 0){
                	rbauto.setSelected(true);
                	rblr.setSelected(false);
                	rbud.setSelected(false);
                }
                if(line.indexOf("direction=leftRight") == 0){
                	rbauto.setSelected(false);
                	rblr.setSelected(true);
                	rbud.setSelected(false);
                }
                if(line.indexOf("direction=upDown") == 0){
                	rbauto.setSelected(false);
                	rblr.setSelected(false);
                	rbud.setSelected(true);
                }
                if(line.indexOf("confirm=yes") == 0) cbsave.setSelected(true);
                if(line.indexOf("confirm=no") == 0) cbsave.setSelected(false);
                if(line.indexOf("first=only") == 0) cbfirst.setSelected(true);
                if(line.indexOf("frame=yes") == 0) cbframe.setSelected(true);
                if(line.indexOf("frame=no") == 0) cbframe.setSelected(false);
            }
            br.close();
            fr.close();
            // An empty or missing value falls back to the same defaults as a missing file.
            if(fpath.equals("")) fpath = "trans";
            if(cwidth.equals("")) cwidth = "30";
        }
        catch(IOException e){
        	fpath = "trans";
        	cwidth = "30";
        }
    }
}
