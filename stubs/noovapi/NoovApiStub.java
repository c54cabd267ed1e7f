/*
 * Stand-in da API REST do Noov, para os testes e o exemplo: não é a API real, só um servidor
 * pequeno (JDK apenas, com.sun.net.httpserver) que faz o que os clientes da biblioteca pedem.
 * Conhece uma aplicação, guarda em memória os XML enviados e dá tokens com validade.
 *
 * java stubs/noovapi/NoovApiStub.java [porta [apiKey apiSecret appName appDevEmail [minutosToken]]]
 */
package noovapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class NoovApiStub {

	public static final String API_KEY = "chave-teste";
	public static final String API_SECRET = "segredo-teste";
	public static final String APP_NAME = "app-teste";
	public static final String APP_DEV_EMAIL = "dev@teste.local";

	// Tamanho de um bloco RSA da chave pública embutida no Cripto (2048 bits).
	private static final int TAMANHO_BLOCO_RSA = 256;

	private static final List<String> URIS_UPLOAD = Arrays.asList("/app/dfe/", "/resource/document/upload/dfe/",
			"/resource/document/upload/integration/");
	private static final List<String> URIS_STATUS_DOCUMENTO = Arrays.asList("/app/dfe/status",
			"/resource/document/upload/dfe/status");
	private static final List<String> URIS_STATUS_EVENTO = Arrays.asList("/app/event/status",
			"/resource/document/event/status");

	private static final Pattern CAMPO_JSON = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");
	private static final Pattern CHAVE_ACESSO = Pattern.compile("(?<!\\d)\\d{44}(?!\\d)");

	private final String apiKey;
	private final String apiSecret;
	private final String appName;
	private final String appDevEmail;
	private final long validadeTokenMs;

	// Token -> instante em que expira.
	private final Map<String, Long> tokens = new ConcurrentHashMap<>();
	// Chave de acesso -> XML recebidos com ela, na ordem de chegada.
	private final Map<String, List<String>> documentos = new ConcurrentHashMap<>();

	private NoovApiStub(String apiKey, String apiSecret, String appName, String appDevEmail, long minutosToken) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.appName = appName;
		this.appDevEmail = appDevEmail;
		this.validadeTokenMs = minutosToken * 60_000L;
	}

	public static void main(String[] args) throws IOException {
		int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		boolean comApp = args.length >= 5;
		HttpServer servidor = iniciar(porta, comApp ? args[1] : API_KEY, comApp ? args[2] : API_SECRET,
				comApp ? args[3] : APP_NAME, comApp ? args[4] : APP_DEV_EMAIL, args.length > 5 ? Long.parseLong(args[5]) : 30);
		System.out.println("Stand-in da API do Noov em http://127.0.0.1:" + servidor.getAddress().getPort());
	}

	/**
	 * Inicia o servidor em 127.0.0.1; a porta 0 escolhe uma livre.
	 */
	public static HttpServer iniciar(int porta, String apiKey, String apiSecret, String appName, String appDevEmail,
			long minutosToken) throws IOException {
		NoovApiStub api = new NoovApiStub(apiKey, apiSecret, appName, appDevEmail, minutosToken);
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		servidor.createContext("/", api::atender);
		servidor.start();
		return servidor;
	}

	private void atender(HttpExchange troca) throws IOException {
		String metodo = troca.getRequestMethod();
		String caminho = troca.getRequestURI().getPath();
		String corpo = new String(ler(troca.getRequestBody()), StandardCharsets.UTF_8);
		Map<String, String> parametros = lerParametros(troca.getRequestURI().getRawQuery());
		try {
			if (troca.getRequestURI().getRawPath().contains("%2F")) {
				responderJson(troca, 400, json("mensagem", "Barra codificada no caminho."));
			} else if (metodo.equals("GET") && caminho.equals("/auth/timestamp")) {
				responderJson(troca, 200, json("timestamp", System.currentTimeMillis()));
			} else if (metodo.equals("POST") && caminho.equals("/auth/login")) {
				Map<String, String> login = lerJson(corpo);
				String assinatura = hmacSha256(appName + appDevEmail + login.get("timestamp"), apiSecret);
				autenticar(troca, apiKey.equals(login.get("apiKey")) && login.get("secret") != null
						&& MessageDigest.isEqual(assinatura.getBytes(), login.get("secret").getBytes()));
			} else if (metodo.equals("POST") && caminho.equals("/user-auth/login/enc")) {
				Map<String, String> login = lerJson(corpo);
				autenticar(troca, isBlocoRsa(login.get("userEmail")) && isBlocoRsa(login.get("password")));
			} else if (!isTokenValido(troca.getRequestHeaders().getFirst("Authorization"))) {
				responderJson(troca, 403, json("mensagem", "Token ausente, desconhecido ou expirado."));
			} else if (metodo.equals("POST") && isUriUpload(caminho)) {
				receberDocumento(troca, corpo);
			} else if (metodo.equals("GET") && URIS_STATUS_DOCUMENTO.contains(caminho)) {
				List<String> guardados = documentos.get(String.valueOf(parametros.get("accessKey")));
				responderXml(troca, guardados == null ? null : guardados.get(0));
			} else if (metodo.equals("GET") && URIS_STATUS_EVENTO.contains(caminho)) {
				responderXml(troca, buscarEvento(parametros));
			} else if (caminho.equals("/vazio")) {
				troca.sendResponseHeaders(204, -1);
				troca.close();
			} else {
				Map<String, Object> eco = new LinkedHashMap<>();
				eco.put("metodo", metodo);
				eco.put("caminho", caminho);
				eco.put("parametros", parametros);
				eco.put("corpo", corpo);
				responderJson(troca, 200, json(eco));
			}
		} catch (Exception e) {
			responderJson(troca, 400, json("mensagem", "Requisição inválida: " + e));
		}
	}

	private void autenticar(HttpExchange troca, boolean credenciaisValidas) throws IOException {
		if (credenciaisValidas) {
			String token = UUID.randomUUID().toString();
			tokens.put(token, System.currentTimeMillis() + validadeTokenMs);
			responderJson(troca, 200, json("token", token));
		} else {
			responderJson(troca, 403, json("mensagem", "Credenciais inválidas."));
		}
	}

	private boolean isTokenValido(String authorization) {
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			return false;
		}
		Long expiraEm = tokens.get(authorization.substring("Bearer ".length()));
		return expiraEm != null && expiraEm > System.currentTimeMillis();
	}

	private static boolean isBlocoRsa(String base64) {
		try {
			return base64 != null && Base64.getDecoder().decode(base64).length == TAMANHO_BLOCO_RSA;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static boolean isUriUpload(String caminho) {
		for (String base : URIS_UPLOAD) {
			if (caminho.startsWith(base) && caminho.indexOf('/', base.length()) < 0) {
				return true;
			}
		}
		return false;
	}

	private void receberDocumento(HttpExchange troca, String xml) throws Exception {
		lerXml(xml);
		Matcher chave = CHAVE_ACESSO.matcher(xml);
		if (!chave.find()) {
			responderJson(troca, 400, json("mensagem", "O XML não tem chave de acesso."));
			return;
		}
		documentos.computeIfAbsent(chave.group(), k -> new ArrayList<>()).add(xml);
		responderJson(troca, 202, json("chaveAcesso", chave.group()));
	}

	private String buscarEvento(Map<String, String> parametros) throws Exception {
		List<String> guardados = documentos.get(String.valueOf(parametros.get("accessKey")));
		for (String xml : guardados == null ? new ArrayList<String>() : guardados) {
			Document documento = lerXml(xml);
			if (isMesmoNumero(documento, "nSeqEvento", parametros.get("sequential"))
					&& isMesmoNumero(documento, "tpEvento", parametros.get("eventType"))) {
				return xml;
			}
		}
		return null;
	}

	private static boolean isMesmoNumero(Document documento, String tag, String valor) {
		return documento.getElementsByTagName(tag).getLength() > 0
				&& Long.parseLong(documento.getElementsByTagName(tag).item(0).getTextContent().trim()) == Long.parseLong(valor);
	}

	private static Document lerXml(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static String hmacSha256(String texto, String segredo) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(segredo.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(texto.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Lê um objeto JSON plano, de valores texto ou número, como os corpos de login.
	 */
	private static Map<String, String> lerJson(String json) {
		Map<String, String> campos = new LinkedHashMap<>();
		Matcher campo = CAMPO_JSON.matcher(json);
		while (campo.find()) {
			campos.put(campo.group(1), campo.group(2) != null ? campo.group(2).replaceAll("\\\\(.)", "$1") : campo.group(3));
		}
		return campos;
	}

	private static Map<String, String> lerParametros(String query) throws IOException {
		Map<String, String> parametros = new LinkedHashMap<>();
		for (String par : query == null ? new String[0] : query.split("&")) {
			String[] nomeValor = par.split("=", 2);
			parametros.put(URLDecoder.decode(nomeValor[0], "UTF-8"),
					nomeValor.length > 1 ? URLDecoder.decode(nomeValor[1], "UTF-8") : "");
		}
		return parametros;
	}

	private static String json(String nome, Object valor) {
		Map<String, Object> objeto = new LinkedHashMap<>();
		objeto.put(nome, valor);
		return json(objeto);
	}

	private static String json(Object valor) {
		if (valor instanceof Number) {
			return valor.toString();
		}
		if (valor instanceof Map) {
			StringBuilder objeto = new StringBuilder("{");
			for (Map.Entry<?, ?> campo : ((Map<?, ?>) valor).entrySet()) {
				objeto.append(objeto.length() > 1 ? "," : "").append(json(campo.getKey())).append(':').append(json(campo.getValue()));
			}
			return objeto.append('}').toString();
		}
		StringBuilder texto = new StringBuilder("\"");
		for (char c : String.valueOf(valor).toCharArray()) {
			texto.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return texto.append('"').toString();
	}

	private static void responderXml(HttpExchange troca, String xml) throws IOException {
		if (xml == null) {
			responderJson(troca, 404, json("mensagem", "Nada encontrado."));
		} else {
			responder(troca, 200, "application/xml", xml);
		}
	}

	private static void responderJson(HttpExchange troca, int status, String json) throws IOException {
		responder(troca, status, "application/json", json);
	}

	private static void responder(HttpExchange troca, int status, String contentType, String corpo) throws IOException {
		byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		troca.sendResponseHeaders(status, bytes.length);
		troca.getResponseBody().write(bytes);
		troca.close();
	}

	private static byte[] ler(InputStream entrada) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int lidos; (lidos = entrada.read(buffer)) > 0;) {
			bytes.write(buffer, 0, lidos);
		}
		return bytes.toByteArray();
	}

}
