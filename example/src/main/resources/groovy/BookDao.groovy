class BookDao {
    Tuple2 list(Map params) {
        new Tuple2("SELECT * FROM example_book ORDER BY id", [])
    }
}
