package beldera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BeldeRaTest {

    static final String SENHA = "senha=password_placeholder";

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    String dir, xml, jasper;

    @Before
    public void prepara() throws Exception {
        dir = pasta.getRoot().getPath() + "/";
        xml = dir + "dados.xml";
        jasper = dir + "relatorio.jasper";
        Files.copy(getClass().getResourceAsStream("/dados.xml"), new File(xml).toPath());
        JasperCompileManager.compileReportToFile(getClass().getResource("/relatorio.jrxml").getPath(), jasper);
    }

    static String textoPdf(String arquivo) throws Exception {
        return new PdfTextExtractor(new PdfReader(arquivo)).getTextFromPage(1);
    }

    static String saida(String... args) {
        PrintStream antes = System.out;
        ByteArrayOutputStream texto = new ByteArrayOutputStream();
        System.setOut(new PrintStream(texto, true));
        try {
            BeldeRa.main(args);
        } finally {
            System.setOut(antes);
        }
        return texto.toString();
    }

    @Test
    public void gravaPdfComOsDadosDoXml() throws Exception {
        BeldeRa.main(new String[] {xml, jasper, dir + "saida.pdf", SENHA, "-ni", "-vpdfn"});
        assertTrue(textoPdf(dir + "saida.pdf").contains("Maria da Silva"));
    }

    @Test
    public void gravaHtmlSemPdf() throws Exception {
        BeldeRa.main(new String[] {xml, jasper, dir + "saida.pdf", SENHA, "-ni", "-GHTML", "naogerapdf", "-vhtmln"});
        assertTrue(new String(Files.readAllBytes(new File(dir + "saida.html").toPath())).contains("1234,56"));
        assertFalse(new File(dir + "saida.pdf").exists());
    }

    @Test
    public void pastaDosArquivos() throws Exception {
        BeldeRa.main(new String[] {"dados.xml", "relatorio.jasper", "a.pdf", SENHA, "-ni", "-vpdfn", "-p=" + dir});
        BeldeRa.main(new String[] {xml, "relatorio.jasper", "b.pdf", SENHA, "-ni", "-vpdfn", "-p=" + dir, "-npxml"});
        assertTrue(textoPdf(dir + "a.pdf").contains("Maria da Silva"));
        assertTrue(textoPdf(dir + "b.pdf").contains("Maria da Silva"));
    }

    @Test
    public void nomePadraoDaSaida() throws Exception {
        pasta.newFolder("xmlresc");
        pasta.newFolder("trct");
        Files.move(new File(xml).toPath(), new File(dir + "xmlresc/joao.xml").toPath());
        BeldeRa.main(new String[] {"xmlresc/joao.xml", "relatorio.jasper", SENHA, "-ni", "-vpdfn", "-p=" + dir});
        assertTrue(textoPdf(dir + "trct/joao.pdf").contains("Maria da Silva"));
    }

    @Test
    public void parametrosDeArquivo() throws Exception {
        System.setProperty("java.class.path", dir + "BeldeRa.jar");
        File arq = new File(dir + "param.trc");
        Files.write(arq.toPath(), ("ignorada\n-vparam " + xml + " " + jasper + " " + dir + "saida.pdf " + SENHA + " -ni -vpdfn").getBytes());
        String eco = saida("-arqtxt=param.trc");
        assertTrue(eco.contains("senha=***"));
        assertFalse(eco.contains(SENHA));
        assertTrue(textoPdf(dir + "saida.pdf").contains("Maria da Silva"));
        assertFalse(arq.exists());
    }
}
