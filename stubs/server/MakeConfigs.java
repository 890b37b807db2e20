// Stands in for the config server's publishing step: builds the binary settings the app ships in
// src/main/assets (uc.config = ReaderConfig.UrlConfig, bc.config = ReaderConfig.BookCategoryConfig)
// from their text forms uc.config.txt and bc.config.txt; the stand-in server (server.ReaderServer)
// reads the same text forms for the config sync.
// Run: java -cp <classes>:<protobuf-java jar> server.MakeConfigs [stubs/server] [src/main/assets]
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import proto.ReaderConfig;

public class MakeConfigs {
	public static void main(String[] args) throws IOException {
		Path data = Path.of(args.length > 0 ? args[0] : "stubs/server");
		Path assets = Path.of(args.length > 1 ? args[1] : "src/main/assets");
		Files.createDirectories(assets);
		ReaderConfig.UrlConfig uc = urlConfig(data.resolve("uc.config.txt"));
		Files.write(assets.resolve("uc.config"), uc.toByteArray());
		ReaderConfig.BookCategoryConfig bc = categoryConfig(data.resolve("bc.config.txt"));
		Files.write(assets.resolve("bc.config"), bc.toByteArray());
		System.out.println("uc.config: version " + uc.getConfigversion() + ", " + uc.getUrlconfigsCount() + " urls; bc.config: version "
				+ bc.getConfigversion() + ", " + bc.getCategoryconfigsCount() + " categories");
	}

	/** Lines "configversion N" and "KEY url"; "#" starts a comment line. */
	public static ReaderConfig.UrlConfig urlConfig(Path file) throws IOException {
		ReaderConfig.UrlConfig.Builder b = ReaderConfig.UrlConfig.newBuilder();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s+", 2);
			if (f[0].equals("configversion")) {
				b.setConfigversion(Integer.parseInt(f[1]));
			} else {
				b.addUrlconfigs(ReaderConfig.UrlConfigItem.newBuilder().setName(f[0]).setUrl(f.length > 1 ? f[1] : ""));
			}
		}
		return b.build();
	}

	/**
	 * Lines "configversion N", "category NAME", "second NAME" (in the last category) and
	 * "item NAME TYPE TAG..." (in the last second-level group; each tag is its own key).
	 */
	public static ReaderConfig.BookCategoryConfig categoryConfig(Path file) throws IOException {
		ReaderConfig.BookCategoryConfig.Builder b = ReaderConfig.BookCategoryConfig.newBuilder();
		ReaderConfig.BookCategory.Builder cat = null;
		ReaderConfig.BookCategorySecond.Builder second = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s+");
			switch (f[0]) {
				case "configversion":
					b.setConfigversion(Integer.parseInt(f[1]));
					break;
				case "category":
					cat = b.addCategoryconfigsBuilder().setName(f[1]);
					break;
				case "second":
					second = cat.addSecondcategoryBuilder().setName(f[1]);
					break;
				case "item": {
					ReaderConfig.CategoryItem.Builder item = second.addCategoryitemsBuilder().setItemname(f[1])
							.setItemtype(Integer.parseInt(f[2]));
					for (int i = 3; i < f.length; i++) {
						item.addTags(ReaderConfig.CategoryTag.newBuilder().setTagname(f[i]).setTagkey(f[i]));
					}
					break;
				}
				default:
					throw new IOException("unknown line in " + file + ": " + line);
			}
		}
		return b.build();
	}
}
