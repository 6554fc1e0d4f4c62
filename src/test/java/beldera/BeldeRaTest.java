/*
 * Drives BeldeRa.main end to end with real files. Each test copies the sample XML and compiles the
 * sample report into a fresh temporary folder, runs main with command-line arguments, and checks
 * the PDF, HTML or print job it leaves behind. Runs that open dialogs go on a separate thread, so
 * responde can find the dialog, fill it and press a button while main waits; join then waits for
 * main to finish before the asserts. The positional arguments come first as XML, report, output
 * and the senha argument, followed by options.
 */
package beldera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class BeldeRaTest {

    static final String SENHA = "senha=password_placeholder";

    /**
     * Folder where the print queue writes each printed job as a PDF; impresso reads the first file
     * in it.
     */
    static final File FILA = new File("/var/spool/cups-pdf/saida");

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    /**
     * Caps each test at 120 seconds, above the roughly 30 seconds that responde and impresso may
     * each spend polling.
     */
    @Rule
    public Timeout limite = Timeout.seconds(120);

    String dir, xml, jasper;

    @Before
    public void prepara() throws Exception {
        // The trailing slash lets the tests build every path by plain concatenation.
        dir = pasta.newFolder("BeldeRa").getPath() + "/";
        xml = dir + "dados.xml";
        jasper = dir + "relatorio.jasper";
        Files.copy(getClass().getResourceAsStream("/dados.xml"), new File(xml).toPath());
        JasperCompileManager.compileReportToFile(getClass().getResource("/relatorio.jrxml").getPath(), jasper);
        // Emptied before each test so that impresso and the zero count in errosEmDialogo see only
        // this test's jobs.
        for (File impresso : FILA.listFiles()) {
            impresso.delete();
        }
    }

    static String texto(String arquivo) throws Exception {
        return new String(Files.readAllBytes(Paths.get(arquivo)));
    }

    static boolean temDados(String pdf) throws Exception {
        // Looks only at the text of page 1 for the name that the sample XML carries.
        return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1).contains("Maria da Silva");
    }

    static String saida(String... args) {
        PrintStream antes = System.out;
        ByteArrayOutputStream texto = new ByteArrayOutputStream();
        // Captures what main prints on this same thread; the finally block restores System.out
        // even if main throws, so later tests print normally.
        System.setOut(new PrintStream(texto, true));
        try {
            BeldeRa.main(args);
        } finally {
            System.setOut(antes);
        }
        return texto.toString();
    }

    // BeldeRa.main numa thread, para que o teste responda os dialogos que ele abre.
    static Thread roda(String... args) {
        Thread beldera = new Thread(() -> BeldeRa.main(args));
        beldera.start();
        return beldera;
    }

    static List<Component> componentes(Container pai, List<Component> lista) {
        for (Component filho : pai.getComponents()) {
            lista.add(filho);
            componentes((Container) filho, lista);
        }
        return lista;
    }

    // Espera o dialogo aberto, digita o texto no campo de senha, se houver, e aperta o botao, como
    // uma pessoa faria. Devolve o titulo e a mensagem do dialogo.
    static String responde(String botao, String texto) throws Exception {
        // At most 300 passes, sleeping 100 ms after each pass that found no matching button, about
        // 30 seconds in all.
        for (int i = 0; i < 300; i++, Thread.sleep(100)) {
            for (Window janela : Window.getWindows()) {
                if (janela instanceof JDialog && janela.isShowing()) {
                    String visto = ((JDialog) janela).getTitle();
                    for (Component c : componentes((Container) janela, new ArrayList<Component>())) {
                        if (c instanceof JOptionPane) {
                            // The result is the title followed by a space and the option pane
                            // message, which is the text the dialog tests compare.
                            visto += " " + ((JOptionPane) c).getMessage();
                        }
                        if (c instanceof JPasswordField) {
                            ((JPasswordField) c).setText(texto);
                        }
                        if (c instanceof JButton && botao.equals(((JButton) c).getText())) {
                            // The click runs on the event dispatch thread and this thread waits
                            // for it, so the dialog has reacted before the next responde call
                            // looks for a new one.
                            SwingUtilities.invokeAndWait(((JButton) c)::doClick);
                            return visto;
                        }
                    }
                }
            }
        }
        throw new AssertionError("nenhum dialogo");
    }

    // Espera que a impressora stand-in grave o PDF.
    static boolean impresso() throws Exception {
        for (int i = 0; i < 300 && FILA.list().length == 0; i++) {
            Thread.sleep(100);
        }
        // After the first file appears, the extra second lets the job finish writing before it is
        // parsed.
        Thread.sleep(1000);
        return temDados(FILA.listFiles()[0].getPath());
    }

    @Test
    public void gravaPdfComOsDadosDoXml() throws Exception {
        roda(xml, jasper, dir + "saida.pdf", SENHA, "-ni", "-vpdfn").join();
        assertTrue(temDados(dir + "saida.pdf"));
    }

    @Test
    public void gravaHtmlSemPdf() throws Exception {
        roda(xml, jasper, dir + "saida.pdf", SENHA, "-ni", "-GHTML", "naogerapdf", "-vhtmln").join();
        assertTrue(texto(dir + "saida.html").contains("Maria da Silva"));
        assertFalse(new File(dir + "saida.pdf").exists());
    }

    @Test
    public void pastaDosArquivos() throws Exception {
        // Three ways of finding the files: relative names resolved against the -p= folder, an
        // absolute XML path kept as given with -npxml, and relative names resolved against the
        // folder of the jar named in java.class.path with -j.
        roda("dados.xml", "relatorio.jasper", "a.pdf", SENHA, "-ni", "-vpdfn", "-p=" + dir).join();
        roda(xml, "relatorio.jasper", "b.pdf", SENHA, "-ni", "-vpdfn", "-p=" + dir, "-npxml").join();
        // This property stays set for later tests in the same JVM.
        System.setProperty("java.class.path", dir + "BeldeRa.jar");
        roda(xml, "relatorio.jasper", "c.pdf", SENHA, "-ni", "-vpdfn", "-j").join();
        assertTrue(temDados(dir + "a.pdf"));
        assertTrue(temDados(dir + "b.pdf"));
        assertTrue(temDados(dir + "c.pdf"));
    }

    @Test
    public void nomePadraoDaSaida() throws Exception {
        pasta.newFolder("BeldeRa", "xmlresc");
        pasta.newFolder("BeldeRa", "trct");
        Files.move(new File(xml).toPath(), new File(dir + "xmlresc/joao.xml").toPath());
        // No output name is given, so the expected result takes the XML base name joao with .pdf
        // in a trct folder beside xmlresc.
        roda("xmlresc/joao.xml", "relatorio.jasper", SENHA, "-ni", "-vpdfn", "-p=" + dir).join();
        assertTrue(temDados(dir + "trct/joao.pdf"));
    }

    @Test
    public void parametrosDeArquivo() throws Exception {
        System.setProperty("java.class.path", dir + "BeldeRa.jar");
        File arq = new File(dir + "param.trc");
        // The first line of the file is expected to be ignored and the second to carry the
        // arguments; afterwards the echo must mask the senha argument as senha=*** and the file
        // must be gone.
        Files.write(arq.toPath(), ("ignorada\n-vparam " + xml + " " + jasper + " " + dir + "saida.pdf " + SENHA + " -ni -vpdfn").getBytes());
        String eco = saida("-arqtxt=param.trc");
        assertTrue(eco.contains("senha=***") && !eco.contains(SENHA));
        assertTrue(temDados(dir + "saida.pdf"));
        assertFalse(arq.exists());
    }

    @Test
    public void imprimeNaImpressoraComCopias() throws Exception {
        roda(xml, jasper, dir + "saida.pdf", SENHA, "-vpdfn", "-ndi", "-prt=PDF", "-c=2").join();
        assertTrue(impresso());
        // Picks the last spool data file by name, whose contents must ask for two copies.
        String[] spool = new File("/var/spool/cups").list((d, nome) -> nome.startsWith("d"));
        Arrays.sort(spool);
        assertTrue(texto("/var/spool/cups/" + spool[spool.length - 1]).contains("/NumCopies 2 "));
    }

    @Test
    public void dialogosDeInformacao() throws Exception {
        // With no senha argument the run shows four information dialogs in this order and writes
        // no output; the # in the printer name comes back as a space.
        Thread beldera = roda(xml, jasper, dir + "saida.pdf", "-prt=HP#Laser", "-impsel", "-c=3", "-nrcop", "-version");
        assertEquals("Impressora selecionada HP Laser", responde("OK", null));
        assertEquals("Numero de copias 3", responde("OK", null));
        assertEquals("Versao do BeldeRa.jar 2.02 de 23-08-2012", responde("OK", null));
        assertTrue(responde("OK", null).startsWith("Versao do Pacote LexRep.jar 1."));
        beldera.join();
        assertFalse(new File(dir + "saida.pdf").exists());
    }

    @Test
    public void senhaDigitadaNoDialogo() throws Exception {
        Thread beldera = roda(xml, jasper, dir + "a.pdf", "-ni", "-vpdfn");
        // substring(6) drops the "senha=" prefix so that only the value is typed; a typed value
        // lets a.pdf be written, while an empty entry leaves b.pdf missing.
        responde("OK", SENHA.substring(6));
        beldera.join();
        beldera = roda(xml, jasper, dir + "b.pdf", "-ni", "-vpdfn");
        responde("OK", "");
        beldera.join();
        assertTrue(new File(dir + "a.pdf").exists());
        assertFalse(new File(dir + "b.pdf").exists());
    }

    @Test
    public void abreNoVisualizador() throws Exception {
        File registro = new File("/tmp/visualizador.txt");
        registro.delete();
        roda(xml, jasper, dir + "saida.pdf", SENHA, "-ni", "-ghtml").join();
        String aberto = "";
        // The viewer launched for opened files is expected to append each path, one per line, to
        // this log; the loop polls for about 30 seconds for the HTML entry.
        for (int i = 0; i < 300 && !aberto.contains(".html"); i++, Thread.sleep(100)) {
            aberto = registro.exists() ? texto(registro.getPath()) : "";
        }
        assertTrue(aberto.contains(dir + "saida.pdf\n") && aberto.contains(dir + "saida.html\n"));
    }

    @Test
    public void imprimePeloDialogo() throws Exception {
        Thread beldera = roda(xml, jasper, dir + "saida.pdf", SENHA, "-vpdfn", "-prt=PDF");
        responde("Print", null);
        beldera.join();
        assertTrue(impresso());
    }

    @Test
    public void errosEmDialogo() throws Exception {
        Thread beldera = roda(dir + "nada.xml", jasper, dir + "saida.pdf", SENHA, "-ni", "-vpdfn");
        assertTrue(responde("OK", null).startsWith("Erro"));
        beldera.join();
        assertFalse(new File(dir + "saida.pdf").exists());
        beldera = roda(xml, jasper, dir + "saida.pdf", SENHA, "-vpdfn", "-ndi", "-prt=Nenhuma");
        assertTrue(responde("OK", null).startsWith("Erro"));
        beldera.join();
        // Two seconds give any stray print job time to land before the spool folder must be found
        // empty.
        Thread.sleep(2000);
        assertEquals(0, FILA.list().length);
    }

    @Test
    public void ateTrezeParametros() throws Exception {
        String[] treze = {xml, jasper, dir + "a.pdf", SENHA, "-ni", "-vpdfn", "-ndi", "-c=1", "naoimprime", "vpdfnao", "naodimp", "-ghtml", "-vhtmln"};
        String[] quatorze = Arrays.copyOf(treze, 14);
        quatorze[13] = "-ni";
        // Fourteen arguments are refused with a message and no file is written, while the same
        // first thirteen produce the PDF.
        assertTrue(saida(quatorze).contains("Sao esperados ate' 13 parametros!"));
        assertFalse(new File(dir + "a.pdf").exists());
        roda(treze).join();
        assertTrue(temDados(dir + "a.pdf"));
    }
}
