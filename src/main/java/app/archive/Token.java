package app.archive;

public class Token {

    public Token next;
    public int kind;
    public String image;
    public int beginLine, beginColumn;

    @Override
    public String toString() {
        return image;
    }
}
