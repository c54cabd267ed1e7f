package br.com.belnovik.rest.exemplo;

import br.com.belnovik.rest.AppNoovClient;
import br.com.belnovik.rest.NoovHttpResponse;
import br.com.belnovik.rest.service.StatusCheckerService;
import br.com.belnovik.rest.service.UploadService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Exemplo de uso: autentica a aplicação, envia um XML e consulta a situação do documento.
 * Argumentos: urlBase apiKey apiSecret appName appDevEmail arquivo.xml chaveAcesso
 */
public class Exemplo {

	// Ambiente de homologação.
	private static final int TIPO_AMBIENTE = 2;

	public static void main(String[] args) throws IOException {
		// Arguments are read by position; fewer than seven throws ArrayIndexOutOfBoundsException.
		AppNoovClient cliente = AppNoovClient.getInstance(args[0], args[1], args[2], args[3], args[4], false);

		Path arquivo = Paths.get(args[5]);
		// Only the file name is sent as the document name, not the full path.
		NoovHttpResponse envio = new UploadService(cliente).upload(Files.readAllBytes(arquivo), arquivo.getFileName().toString());
		System.out.println("Upload: " + envio.getStatus() + " " + envio.getContent());

		// args[6] is the access key of the uploaded document, queried in the homologation
		// environment.
		NoovHttpResponse situacao = new StatusCheckerService(cliente).verificarSituacaoDocumento(args[6], TIPO_AMBIENTE);
		System.out.println("Situação: " + situacao.getStatus() + " " + situacao.getContent());
	}

}
