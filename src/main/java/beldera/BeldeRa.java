/*
 * Reads report options from the command line, or from a text file named by -arqtxt=, and applies
 * them to an XmlTRCT object. That object then renders an XML file into PDF, HTML or printed
 * output. Each argument is matched against every option in turn, so one token can set more than
 * one field. When the output name contains "reptrct", the PDF name is rebuilt from the XML name.
 * Printing runs only after a key, taken from a senha= argument or asked for in a dialog, matches a
 * fixed value.
 */
package beldera;

import br.com.softlex.report.XmlTRCT;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class BeldeRa {

    public static void main(String[] args) {

        // More than 13 arguments stops the run with only a console message, before any file is
        // read or dialog shown.
        if (args.length > 13) {
            System.out.println("Sao esperados ate' 13 parametros!");
            return;
        }
        // Stripping the jar name, in any case, from the class path leaves the directory prefix used
        // for -arqtxt and -j. This assumes the class path holds only the jar.
        String caminhoJar = System.getProperty("java.class.path").replaceAll("(?i)beldera\\.jar", "");
        StringBuilder chave = new StringBuilder("erro");
        String arqXml = "";
        XmlTRCT trct = new XmlTRCT();
        String par[] = null;

        boolean visualizaparametros = false;
        // A key in the second position is kept even if the argument list is later replaced by the
        // contents of a -arqtxt file.
        if (args.length > 1 && args[1].indexOf("senha=")>-1) {
            args[1]=args[1].toLowerCase();
            chave.delete(0, chave.length());
            chave.append(args[1]);
        }
        // os parametros podem vir de um arquivo texto indicado por -arqtxt=
        if (args.length == 1 || args.length == 2 ) {
            for (String arg : args) {
                arg = arg.toLowerCase();
                if (arg.indexOf("-arqtxt=") > -1) {
                    File arq = null;
                    BufferedReader arqreader = null;
                    try {
                        arq = new File(caminhoJar + arg.substring(arg.indexOf("-arqtxt=") + 8));
                        arqreader = new BufferedReader(new FileReader(arq));
                    } catch (FileNotFoundException e) {
                        erro(e);
                        System.exit(-1);
                    }

                    try {
                        String line;
                        // Each line overwrites par, so only the tokens of the last line survive,
                        // split on single spaces.
                        while ((line = arqreader.readLine()) != null) {
                            par = line.split(" ");
                        }
                        if (arqreader != null) {
                            arqreader.close();
                            // The file is removed after closing only when its name contains ".trc"
                            // or ".trw". Other parameter files are left in place.
                            if (arq != null && (arq.getName().indexOf(".trc") > -1 || arq.getName().indexOf(".trw") > -1)) {
                                arq.delete();
                            }
                        }
                    } catch (IOException e) {
                        erro(e);
                        System.exit(-1);
                    }
                    break;
                }
            }
            if (par!=null && par.length > 0){
                // The echo flag is only honoured as the exact first token of the file.
                // Command-line arguments cannot switch it on.
                if (par[0].compareTo("-vparam") == 0){
                    visualizaparametros=true;
                }
                args=par;
            }
        }

        for (String param : args) {
            if (visualizaparametros) {
                // Key values are masked in the echo, but the same argument still goes on to set
                // the key below.
                if (param.toLowerCase().indexOf("senha=") > -1) {
                    System.out.println("senha=***");
                } else {
                    System.out.println(param);
                }
            }
            if (param.toLowerCase().indexOf("senha=") > -1) {
                chave.delete(0, chave.length());
                chave.append(param.toLowerCase());
            }
            //uma serie de atribuicoes de parametros
            if (param.toLowerCase().indexOf(".xml") > 0) {
                arqXml = param;
                trct.setXmlFileName(param);
            }
            if (param.toLowerCase().indexOf(".pdf") > 0) {
                trct.setOutFileName(param);
            }
            if (param.toLowerCase().indexOf(".jas") > 0) {
                trct.setReportFileName(param);
            }
            if (param.toLowerCase().compareTo("gerahtml") == 0 || param.toLowerCase().compareTo("-ghtml") == 0) {
                trct.setSaidaHtml(Boolean.TRUE);
            }
            if (param.toLowerCase().compareTo("naogerapdf") == 0 || param.toLowerCase().compareTo("-ngpdf") == 0) {
                trct.setSaidaPdf(Boolean.FALSE);
            }
            if (param.toLowerCase().compareTo("naoimprime") == 0 || param.toLowerCase().compareTo("-ni") == 0) {
                trct.setSaidaImp(Boolean.FALSE);
            }
            if (param.toLowerCase().compareTo("naodimp") == 0 || param.toLowerCase().compareTo("-ndi") == 0) {
                trct.setDialogImp(Boolean.FALSE);
            }
            if (param.toLowerCase().indexOf("-p=") > -1) {
                trct.setPathFileName(param.substring(param.toLowerCase().indexOf("-p=") + 3));
            }
            // Unlike the other options, "-c=" is matched case-sensitively. A non-numeric value
            // makes parseInt throw NumberFormatException, which ends main.
            if (param.indexOf("-c=") > -1) {
                trct.setNCopias(Integer.parseInt(param.substring(param.toLowerCase().indexOf("-c=") + 3)));
            }
            if (param.toLowerCase().indexOf("-prt=") > -1) {
                // '#' stands in for spaces inside the printer name, and quotes are dropped. For
                // example, -prt="HP#Laser" becomes HP Laser.
                trct.setImpressora(param.substring(param.toLowerCase().indexOf("-prt=") + 5).replaceAll("#", " ").replaceAll("\"", "").trim());
            }
            // These dialogs show the values set so far, so they only reflect options placed
            // earlier in the list.
            if (param.toLowerCase().compareTo("-impsel") == 0) {
                JOptionPane.showMessageDialog(null, trct.getImpressora(), "Impressora selecionada", JOptionPane.INFORMATION_MESSAGE);
            }
            if (param.toLowerCase().compareTo("-nrcop") == 0) {
                JOptionPane.showMessageDialog(null, trct.getNCopias(), "Numero de copias", JOptionPane.INFORMATION_MESSAGE);
            }
            if (param.toLowerCase().compareTo("vpdfnao") == 0 || param.toLowerCase().compareTo("-vpdfn") == 0) {
                trct.setMostraPdf(Boolean.FALSE);
            }
            if (param.toLowerCase().compareTo("vhtmlnao") == 0 || param.toLowerCase().compareTo("-vhtmln") == 0) {
                trct.setMostraHtml(Boolean.FALSE);
            }
            if (param.toLowerCase().compareTo("-npxml") == 0) {
                trct.setNaoPathFileNameXml(Boolean.TRUE);
            }
            if (param.toLowerCase().compareTo("-j") == 0) {
                trct.setPathFileName(caminhoJar);
                trct.setNaoPathFileNameXml(Boolean.TRUE);
            }
            if (param.toLowerCase().compareTo("-version") == 0) {
                JOptionPane.showMessageDialog(null, "2.02 de 23-08-2012", "Versao do BeldeRa.jar", JOptionPane.INFORMATION_MESSAGE);
                try {
                    JOptionPane.showMessageDialog(null, trct.getVersao(), "Versao do Pacote LexRep.jar", JOptionPane.INFORMATION_MESSAGE);
                }catch (NoSuchMethodError e) {
                    JOptionPane.showMessageDialog(null, e.getMessage(), "Versao antiga do LexRep.jar", JOptionPane.ERROR_MESSAGE);
                }catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, ex.getMessage(), "Erro de Excecao", JOptionPane.ERROR_MESSAGE);
                }
                // Setting the key to "naoerro" means no password prompt appears and the print step
                // is skipped.
                chave.delete(0, chave.length());
                chave.append("naoerro");
            }
        }

        //Montando parâmetros faltando
        if (trct.getOutFileName().toLowerCase().indexOf("reptrct") > -1 && !arqXml.isEmpty()) {
            int nPos = arqXml.toLowerCase().indexOf(".xml");
            if (nPos > 0) {
                arqXml = arqXml.substring(0, nPos) + ".pdf";
                String cBarra = "/";
                int npos2 = arqXml.toLowerCase().lastIndexOf("xmlresc/");
                if (npos2 == -1) {
                    npos2 = arqXml.toLowerCase().lastIndexOf("xmlresc\\");
                    cBarra = "\\";
                }
                // The name is only rewritten when more than one character follows the
                // eight-character folder name "xmlresc/". Otherwise the full PDF path is used.
                if (npos2 > -1 && npos2 < (arqXml.length() - 9)) {
                    arqXml = arqXml.substring(npos2 + 8);
                    arqXml = "trct" + cBarra + arqXml;
                }
                trct.setOutFileName(arqXml);
            }
        }
        // The prompt appears only when no senha= argument or -version was seen. Unlike key
        // arguments, the typed text is not lowercased.
        if (chave.toString().compareTo("erro") == 0) {
            JPasswordField jpassword = new JPasswordField(8);
            jpassword.setFocusable(true);
            JOptionPane.showMessageDialog(null, jpassword, "Entre com a senha", JOptionPane.QUESTION_MESSAGE);
            char[] senha = jpassword.getPassword();
            // Every pass rebuilds the same key, so the loop only matters in that an empty entry
            // leaves the key as "erro". A blank entry therefore never prints.
            for (int i = 0; i < senha.length; i++) {
                chave.delete(0, chave.length());
                chave.append("senha=");
                chave.append(senha);
            }
        }
        // This is an exact, case-sensitive comparison of the whole "senha=" string. Any other
        // value ends the run silently.
        if (chave.toString().compareTo("senha=password_placeholder") == 0) {
            trct.imprime();
        }

    }

    /**
     * Shows the exception message followed by one line per stack frame, in the layout of a printed
     * stack trace. In StackTraceElement, a line number of -2 marks a native method and -1 an
     * unknown source.
     */
    private static void erro(Exception e) {
        StringBuilder erromessage = new StringBuilder();
        erromessage.append(e.getMessage());
        erromessage.append("\n");
        for (StackTraceElement erros : e.getStackTrace()) {
            erromessage.append(erros.getClassName());
            if (erros.getLineNumber() == -2) {
                erromessage.append("(Native Method)");
            } else {
                erromessage.append(".");
                erromessage.append(erros.getMethodName());
                if (erros.getLineNumber() == -1) {
                    erromessage.append("(Unknown Source)");
                } else {
                    erromessage.append("(");
                    erromessage.append(erros.getFileName());
                    erromessage.append(":");
                    erromessage.append(erros.getLineNumber());
                    erromessage.append(")");
                }
            }
            erromessage.append("\n");
        }
        JOptionPane.showMessageDialog(null, erromessage, "Erro de Arquivo", JOptionPane.ERROR_MESSAGE);
    }

}
