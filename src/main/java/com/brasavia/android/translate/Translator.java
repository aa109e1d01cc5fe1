/*
 * Picks one row of TEXTS by language name and copies its entries 1 to 10 into the public fields of
 * a single shared instance. initInstance must run before getInstance, which returns null until
 * then; a later call replaces the instance with one for the new language.
 */
package com.brasavia.android.translate;

/**
 * The texts of the app's dialogs and alerts in the app's language (R.string.language): English,
 * Italian, German, French, Dutch or Spanish; any other language gets English.
 */
public class Translator {

	// language, loading, offline, limitedConnectivity, confirmOK, confirmCancel, confirmExit, exit,
	// noServer, offlineIssues, offlineNoIssues
	private static final String[][] TEXTS = {
		{ "English", "Loading...", "You are offline. Please check your internet connection.",
			"Your connection is limited. Some content may not load.", "OK", "Cancel", "Exit",
			"Do you want to exit the application?", "The server cannot be reached. Please try again later.",
			"Downloaded issues", "You are offline and no issues have been downloaded." },
		{ "Italian", "Caricamento...", "Sei offline. Controlla la connessione a internet.",
			"La connessione è limitata. Alcuni contenuti potrebbero non essere caricati.", "OK", "Annulla", "Esci",
			"Vuoi uscire dall’applicazione?", "Impossibile raggiungere il server. Riprova più tardi.",
			"Edizioni scaricate", "Sei offline e non ci sono edizioni scaricate." },
		{ "German", "Wird geladen...", "Sie sind offline. Bitte prüfen Sie Ihre Internetverbindung.",
			"Ihre Verbindung ist eingeschränkt. Einige Inhalte werden eventuell nicht geladen.", "OK", "Abbrechen", "Beenden",
			"Möchten Sie die App beenden?", "Der Server ist nicht erreichbar. Bitte versuchen Sie es später erneut.",
			"Heruntergeladene Ausgaben", "Sie sind offline und es wurden keine Ausgaben heruntergeladen." },
		{ "French", "Chargement...", "Vous êtes hors ligne. Vérifiez votre connexion internet.",
			"Votre connexion est limitée. Certains contenus risquent de ne pas se charger.", "OK", "Annuler", "Quitter",
			"Voulez-vous quitter l’application ?", "Le serveur est injoignable. Veuillez réessayer plus tard.",
			"Éditions téléchargées", "Vous êtes hors ligne et aucune édition n’a été téléchargée." },
		{ "Dutch", "Laden...", "U bent offline. Controleer uw internetverbinding.",
			"Uw verbinding is beperkt. Sommige inhoud wordt mogelijk niet geladen.", "OK", "Annuleren", "Afsluiten",
			"Wilt u de app afsluiten?", "De server is niet bereikbaar. Probeer het later opnieuw.",
			"Gedownloade edities", "U bent offline en er zijn geen edities gedownload." },
		{ "Spanish", "Cargando...", "Está sin conexión. Compruebe su conexión a internet.",
			"Su conexión es limitada. Es posible que algunos contenidos no se carguen.", "Aceptar", "Cancelar", "Salir",
			"¿Desea salir de la aplicación?", "No se puede acceder al servidor. Inténtelo de nuevo más tarde.",
			"Ediciones descargadas", "Está sin conexión y no hay ediciones descargadas." }
	};

	private static Translator instance = null;

	public String loading;
	public String offline;
	public String limitedConnectivity;
	public String confirmOK;
	public String confirmCancel;
	/**
	 * confirmExit gets the short button label and exit gets the longer question, e.g. Exit and Do
	 * you want to exit the application? in English.
	 */
	public String confirmExit;
	public String exit;
	public String noServer;
	public String offlineIssues;
	public String offlineNoIssues;

	/**
	 * Entry 0 is the language name and is used only for matching, so the fields start at 1; each
	 * row needs all 11 entries in the order listed above TEXTS, or this throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Translator(String[] texts) {
		loading = texts[1];
		offline = texts[2];
		limitedConnectivity = texts[3];
		confirmOK = texts[4];
		confirmCancel = texts[5];
		confirmExit = texts[6];
		exit = texts[7];
		noServer = texts[8];
		offlineIssues = texts[9];
		offlineNoIssues = texts[10];
	}

	public static void initInstance(String language) {
		// English is row 0 and stays the choice when nothing matches, including a null language,
		// since equalsIgnoreCase(null) is false.
		String[] texts = TEXTS[0];
		for (String[] t : TEXTS) {
			// Case is ignored, so french or FRENCH selects the French row; a code such as fr
			// matches no name and falls back to English. The loop does not stop at a match, but
			// the names are distinct, so at most one row matches.
			if (t[0].equalsIgnoreCase(language)) {
				texts = t;
			}
		}
		instance = new Translator(texts);
	}

	public static Translator getInstance() {
		return instance;
	}
}
