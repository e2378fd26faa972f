/*
 * Holds the reader's changeable settings as static fields, plus the UI strings packed into one
 * '|'-delimited table. ML reads and rewrites these fields from its settings form. ML.Text picks
 * strings out of the table by position, so each entry is addressed only by its order.
 */
package T;

// Reader settings and the '|'-separated table of UI strings.
final class I {
		public static int textColor = 0x01FFFFFF;
		public static int bgColor = 0x01000000;
		public static int scrollPeriod = 0x01001838;
		public static int layout = 0x01000101;
		public static int password = 0;
		public static short cyrillicFirst = 1040;
		public static short cyrillicLast = 1103;
		public static byte backlightFlags = 0x01;
		public static byte hyphenation = 0x01;
		public static byte vibration = 0x01;
		/**
		 * Bits 0-1 hold the font size index, bits 3-4 the rotation choice, and bits 2 and 7 the
		 * first two extra-option checkboxes. Saving the settings form rebuilds the whole byte from
		 * those parts alone.
		 */
		public static byte viewFlags = 0x41;
		public static byte styleFlags = 0x55;
		public static short navEnabled = 0x0100;
		
	/**
	 * Adding or removing a '|' renumbers every later entry. Several literals hold more than one
	 * entry, and one entry is padded with spaces that the about screen trims.
	 */
	public static String textTable = 
		"Список глав|"+
		"Читать|"+
		"Настройки|"+
		"Помощь|"+
		"O программе|"+
		"Выход|"+
		"Найти|"+
		"Назад|"+
		"подготовка...|"+
		"Книга повреждена\n\n|"+
		"поиск...|"+
		"Текст не найден|"+
		"Информация|"+
		"Время: |"+
		"\nПозиция:\n  |"+
		"%)\nРазмер:\n  |"+
		"Дальше|"+
		"Выбор|"+
		"Шрифт|"+
		"минимальный|"+
		"мелкий|"+
		"средний|"+
		"крупный|"+
		"Жирный|"+
		"Всегда свет|"+
		"Автолистание|"+
		"с подсветкой|"+
		"с вибрацией|"+
		"плавное|"+
		"Переносы|"+
		"по словам|"+
		"по слогам|"+
		"Цвет букв/фона|"+
		"Яркость|"+
		"Пароль|"+
		"Ввод|"+
		"Пароль неверен|b)\n"+
		"Осталось читать:\n  |Слишком большая глава\n|"+
		"Выравнивание|Книгу подготовил(а) | site.example (info@x.example)                                                                                |.\n"+
		"Сайт программы http://site.example|"+
		"Инструкция:\n"+
		"8 - вниз на одну строку,\n"+
		"2 - вверх на одну строку,\n"+
		"9 или левая функциональная клавиша - вниз на одну страницу,\n"+
		"3 - вверх на одну страницу,\n"+
		"1 - начало текста,\n"+
		"7 - конец текста,\n"+
		"5 - переключить автолистание,\n"+
		"4 - замедлить автолистание,\n"+
		"6 - ускорить автолистание,\n"+
		"0 - поиск,\n"+
		"# и 0 - повторить поиск,\n"+
		"* и 1..9 - поставить закладку,\n"+
		"# и 1..9 - перейти на закладку,\n"+
		"вызов - информация,\n"+
		"правая функциональная клавиша-выход.|";
}
